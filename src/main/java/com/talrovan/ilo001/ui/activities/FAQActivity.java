package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrovan.ilo001.R;

import java.util.ArrayList;

/**
 * Lists NUMBER_OF_QUESTIONS question buttons from the string resources FAQ_Question1 to
 * FAQ_Question27. Tapping one opens a popup with FAQ_Answer<n>, and each search press highlights
 * the next matching question.
 */
public class FAQActivity extends Activity {
	// constants
	private int NUMBER_OF_QUESTIONS = 27;
	private int buttonHeight = 140;
	private int textSize = 15;
	
	// views
	private EditText searchTextBox;
	private Button btnSearch,btnQuestion, btnClosePopup;
	private LinearLayout layout;
	private TextView answerText;
	
	// variables
	private DisplayMetrics displaymetrics;
	private int screenWidth, searchCounted, searchDisplayed;
	private ArrayList<Button> questionList, searchedButtons;
	private String searchString;
	
	// popup variable
	private PopupWindow pw;

	
@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	
	// Any configuration change asks for portrait again, so this screen stays in portrait.
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.faqscreen);

	displaymetrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	screenWidth = displaymetrics.widthPixels;
	
	layout = (LinearLayout) findViewById(R.id.FAQScreen_ScrollLinearLayout);
	questionList = new ArrayList<Button>();
	searchedButtons = new ArrayList<Button>();
	searchTextBox = (EditText)findViewById(R.id.FAQScreen_SearchText);
	btnSearch = (Button)findViewById(R.id.FAQScreen_SearchButton);
	
	setupQuestionButtons();

	btnSearch.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			searchQuestions();			
		}
	});	
	
	
}

private void setupQuestionButtons() {
	int currentQuestionId, i;
	layout = (LinearLayout) findViewById(R.id.FAQScreen_ScrollLinearLayout);
	
	for(i = 1; i <= NUMBER_OF_QUESTIONS; i++){
		
		// The button id is set to the question number i (1 to 27). The click handler turns that id
		// back into the FAQ_Answer<i> name, so ids must match the resource numbering.
		btnQuestion = new Button(FAQActivity.this, null, android.R.attr.buttonStyleSmall);//create the question button

		// set button attributes
		btnQuestion.setId(i);//give button ID (for tracking)
		btnQuestion.setPadding(10, 10, 10, 10);
		btnQuestion.setHeight(buttonHeight);
		btnQuestion.setWidth(displaymetrics.widthPixels);
		btnQuestion.setTextSize(textSize);
		btnQuestion.setTextColor(getResources().getColor(R.color.White));
		btnQuestion.setBackgroundResource(R.drawable.btn_dark);
		btnQuestion.setGravity(Gravity.LEFT);
		ViewGroup.LayoutParams wrapContentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(wrapContentParams);
		linearParams.setMargins(0, 0, 0, 2);
		btnQuestion.setLayoutParams(linearParams);
		
		try{
			// get question text
			currentQuestionId = i;
			String questionStringId = "FAQ_Question" + currentQuestionId;
            // getIdentifier returns 0 for a name it cannot find, and getString(0) then throws. The
            // catch below puts the exception text on the button instead.
            int resId = getResources().getIdentifier(questionStringId , "string", getPackageName());
            String question = getResources().getString(resId);
            btnQuestion.setText(question);
            
			// Only buttons whose question text loaded join questionList, so search never looks at
			// the error buttons. Every button is still added to the layout below.
			questionList.add(btnQuestion);
		}
		catch(Exception e){
			btnQuestion.setText("Error: "+ e);
		}
		
		layout.addView(btnQuestion);
		btnQuestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button id is the question number, so FAQ_Answer<id> is the matching answer.
				initiatePopupWindow(v.getId());
				
			}
		});
		
	}
}

private void initiatePopupWindow(int id) {
	try {
		//We need to get the instance of the LayoutInflater, use the context of this activity
		LayoutInflater inflater = (LayoutInflater) FAQActivity.this
				.getSystemService(FAQActivity.LAYOUT_INFLATER_SERVICE);
		//Inflate the view from a predefined XML layout
		View layout = inflater.inflate(R.layout.faqanswerscreen,
				(ViewGroup) findViewById(R.id.popup_element));
		// create a PopupWindow sized for the screen width
		
				if(screenWidth < 575)
					pw = new PopupWindow(layout, 400, 500, true);
				else if (screenWidth >= 575){
					// Screens narrower than 575 px get a 400x500 popup, and the others get
					// 600x600.
					pw = new PopupWindow(layout, 600, 600, true);

				}
				// PopupWindow needs a background drawable for setOutsideTouchable to dismiss it on
				// an outside tap, and both must be set before it shows.
				pw.setBackgroundDrawable(new BitmapDrawable());
				pw.setOutsideTouchable(true);
				// display the popup in the center
				pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

				answerText = (TextView) layout.findViewById(R.id.answer_text);	
				String answerStringId = "FAQ_Answer" + id;
	            int answerId = getResources().getIdentifier(answerStringId , "string", getPackageName());
				// The resource id goes straight to setText(int), which looks up the string itself.
				answerText.setText(answerId);
				answerText.setTextColor(Color.BLACK);
				answerText.setBackgroundColor(Color.WHITE);
				answerText.setTextSize(textSize);
				answerText.setPadding(20, 20, 20, 20);
				
				ScrollView scroll = (ScrollView)layout.findViewById(R.id.AnswerScrollView);
				
				if(screenWidth < 575){
					// This is the narrow-screen answer size and matches the smaller popup above.
					// The scroll view height is kept equal to the text's minimum height.
					answerText.setWidth(375);
					answerText.setMinHeight(340);
					scroll.getLayoutParams().height = 340;
				}
				
				else if (screenWidth >= 575) {
					answerText.setWidth(575);
					answerText.setMinHeight(425);	
					scroll.getLayoutParams().height = 425;
				}
				
				else if (screenWidth < 375){
					answerText.setWidth(275);
					answerText.setMinHeight(240);	
					scroll.getLayoutParams().height = 240;
				}
				
				ViewGroup.LayoutParams wrapContentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(wrapContentParams);
				linearParams.setMargins(5, 5, 5, 5);
				answerText.setLayoutParams(linearParams);

				// ****************CLOSE POPUP BUTTON**********************
				btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);	
		
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	btnClosePopup.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			pw.dismiss();
			
		}
	});
}


/**
 * Each press highlights one more match in list order, and starts over after all matches were
 * shown. For example, with 3 matches, presses 1 to 3 highlight them in turn, and press 4 clears
 * searchedButtons and highlights the first one again. Both sides are lowercased, so matching
 * ignores case. An empty search matches every question.
 */
private void searchQuestions() {
	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	// Hides the soft keyboard so it does not cover the highlighted result.
	mgr.hideSoftInputFromWindow(layout.getWindowToken(), 0);
	
	// A word other than the last one starts the cycle over.
	if(!searchTextBox.getText().toString().toLowerCase().equals(searchString)){
		searchedButtons.clear();
		searchDisplayed = 0;
	}
	searchString = searchTextBox.getText().toString().toLowerCase();
	searchCounted = 0;
	// reset the highlighting and count the questions containing the search text
	for(int i = 0; i < questionList.size(); i++){
		// Clears the previous highlight and focusability before counting, so only the new match
		// stands out.
		questionList.get(i).setTextColor(getResources().getColor(R.color.White));
		questionList.get(i).setFocusableInTouchMode(false);
		if(questionList.get(i).getText().toString().toLowerCase().contains(searchString)){
			searchCounted++;
		}
			
	}
	
	// no matching question: show the no-results popup
	if(searchCounted == 0){
		initiateNoResultsPopupWindow();
	}
	
	// highlight the next match not yet shown, starting over once all were shown
	for(int i = 0; i < questionList.size(); i++){
		// searchDisplayed and searchedButtons outlive one call, and the cycle of one word resets
		// here once all its matches were shown.
		if(searchDisplayed == searchCounted){
			searchedButtons.clear();
			searchDisplayed = 0;
		}
		if(questionList.get(i).getText().toString().toLowerCase().contains(searchString)){
			if(!searchedButtons.contains(questionList.get(i))){
				questionList.get(i).setTextColor(getResources().getColor(R.color.Yellow));
				searchedButtons.add(questionList.get(i));
				searchDisplayed++;
				// A touch-mode button must be focusable in touch mode for requestFocus to take,
				// and focusing it makes the enclosing ScrollView scroll to it.
				questionList.get(i).setFocusableInTouchMode(true);
				questionList.get(i).requestFocus();
				break;
			}
		}
	}
	
}

/**
 * Reuses the answer popup layout, a little shorter, to show the no-results text followed by the
 * words the user searched for.
 */
private void initiateNoResultsPopupWindow() {
	try {
		//We need to get the instance of the LayoutInflater, use the context of this activity
		LayoutInflater inflater = (LayoutInflater) FAQActivity.this
				.getSystemService(FAQActivity.LAYOUT_INFLATER_SERVICE);
		//Inflate the view from a predefined XML layout
		View layout = inflater.inflate(R.layout.faqanswerscreen,
				(ViewGroup) findViewById(R.id.popup_element));
		// create a PopupWindow sized for the screen width
		
				if(screenWidth < 575)
					pw = new PopupWindow(layout, 400, 450, true);
				else if (screenWidth >= 575){
					pw = new PopupWindow(layout, 600, 550, true);

				}
				pw.setBackgroundDrawable(new BitmapDrawable());
				pw.setOutsideTouchable(true);
				// display the popup in the center
				pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

				answerText = (TextView) layout.findViewById(R.id.answer_text);
				String searchedString = searchTextBox.getText().toString();
				String noResultsString = getResources().getString(R.string.FAQScreen_SearchResponse);	
				// The raw typed text is shown, not the lowercased search string.
				answerText.setText(noResultsString+ "\n\n" + searchedString);
				answerText.setTextColor(Color.BLACK);
				answerText.setBackgroundColor(Color.WHITE);
				answerText.setTextSize(textSize);		
				answerText.setPadding(20, 20, 20, 20);

				
				ScrollView scroll = (ScrollView)layout.findViewById(R.id.AnswerScrollView);
				
				ViewGroup.LayoutParams wrapContentParams;
				LinearLayout.LayoutParams linearParams;
				
				if(screenWidth < 575){
					answerText.setWidth(375);
					answerText.setMinHeight(340);
					scroll.getLayoutParams().height = 340;

					
				}
				
				else if (screenWidth >= 575) {
					answerText.setWidth(575);
					answerText.setMinHeight(425);	
					scroll.getLayoutParams().height = 425;
				}
				
				
				wrapContentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				linearParams = new LinearLayout.LayoutParams(wrapContentParams);
				linearParams.setMargins(5, 5, 5, 5);
				answerText.setLayoutParams(linearParams);

				// ****************CLOSE POPUP BUTTON**********************
				btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);		
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	btnClosePopup.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			pw.dismiss();
			
		}
	});
	
}
}
