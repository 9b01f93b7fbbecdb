/*
 * Robolectric tests that drive the More tab's buttons and check the screens they start. The
 * information buttons must open a screen whose WebView loads a bundled text asset. Each FAQ
 * question must open a popup with its answer until it is closed, and the search must highlight
 * matches in yellow one press at a time or report that none exist. The instructions page view must
 * turn pages on taps and stop at the last page. The tests share the helpers open, click, popup and
 * tap, and each test starts from a fresh login.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrovan.ilo001.ui.activities.FAQActivity;
import com.talrovan.ilo001.ui.activities.InstructionsActivity;
import com.talrovan.ilo001.ui.activities.MoreTabActivity;
import com.talrovan.ilo001.ui.widgets.CurlView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest extends AppTestSupport {

	/**
	 * Clicks the button, consumes the intent the More activity started, checks its target class
	 * and then builds that activity with the same intent, so any extras reach it as on a device.
	 */
	private <T extends Activity> T open(MoreTabActivity more, int button, Class<T> type) {
		more.findViewById(button).performClick();
		Intent intent = shadowOf(more).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps a view and lets the main looper run, so a popup it opens lays out as on a phone. */
	private static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the popup most recently shown anywhere in the application, or null if none has been
	 * shown. The search test relies on that null.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void eachInformationScreenShowsItsText() throws Exception {
		MoreTabActivity more = tab(logIn(), 4, MoreTabActivity.class);
		Map<Integer, String> screens = Map.of(R.id.MoreTabScreen_AboutUsButton, "AboutUs:aboutus.txt",
				R.id.MoreTabScreen_TermsOfUseButton, "TermsOfUse:termsofuse.txt",
				R.id.MoreTabScreen_PrivacyButton, "PrivacyPolicy:privacypolicy.txt",
				R.id.MoreTabScreen_LicenseAgreementButton, "LicenseAgreement_Disclaimer:disclaimer.txt");
		for (Map.Entry<Integer, String> screen : screens.entrySet()) {
			more.findViewById(screen.getKey()).performClick();
			Intent intent = shadowOf(more).getNextStartedActivity();
			// The class is loaded by name because the four buttons can start different activity
			// classes, and the test builds whichever one was started.
			Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
					.loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			String[] view = screen.getValue().split(":");
			WebView web = activity.findViewById(activity.getResources().getIdentifier(view[0], "id", activity.getPackageName()));
			assertEquals("file:///android_asset/" + view[1], shadowOf(web).getLastLoadedUrl());
			try (InputStream text = activity.getAssets().open(view[1])) {
				// Requiring more than 100 decoded characters shows that the asset really exists
				// and holds text, not only that the URL was set.
				assertTrue(new String(text.readAllBytes(), StandardCharsets.UTF_8).length() > 100);
			}
		}
	}

	@Test
	public void aQuestionOpensItsAnswerUntilClosed() throws Exception {
		FAQActivity faq = open(tab(logIn(), 4, MoreTabActivity.class), R.id.MoreTabScreen_FAQButton, FAQActivity.class);
		// The question buttons are looked up by their number as view id. The next line shows that
		// id 12 carries the text of question 12.
		Button question = faq.findViewById(12);
		assertEquals(faq.getString(R.string.FAQ_Question12), question.getText().toString());
		click(question);
		PopupWindow answer = popup();
		assertTrue(answer.isShowing());
		TextView text = answer.getContentView().findViewById(R.id.answer_text);
		assertEquals(faq.getString(R.string.FAQ_Answer12), text.getText().toString());
		// isShown needs the view and every ancestor to be visible, and a height above zero proves
		// layout ran after the click.
		assertTrue(text.isShown() && text.getHeight() > 0);
		click(answer.getContentView().findViewById(R.id.btn_close_popup));
		assertFalse(answer.isShowing());
	}

	@Test
	public void searchHighlightsEachMatchingQuestionInTurnOrSaysThereIsNone() throws Exception {
		FAQActivity faq = open(tab(logIn(), 4, MoreTabActivity.class), R.id.MoreTabScreen_FAQButton, FAQActivity.class);
		int yellow = faq.getResources().getColor(R.color.Yellow);
		EditText search = faq.findViewById(R.id.FAQScreen_SearchText);
		search.setText("TIME RANGE");
		View searchButton = faq.findViewById(R.id.FAQScreen_SearchButton);
		// The first press highlights the first match, question 12, and only that one.
		click(searchButton);
		// Questions 12 and 13 speak of the time range.
		assertEquals(yellow, ((Button) faq.findViewById(12)).getCurrentTextColor());
		assertFalse(yellow == ((Button) faq.findViewById(13)).getCurrentTextColor());
		// A second press with the same word moves the highlight to the next match and clears the
		// one before.
		click(searchButton);
		assertEquals(yellow, ((Button) faq.findViewById(13)).getCurrentTextColor());
		assertFalse(yellow == ((Button) faq.findViewById(12)).getCurrentTextColor());
		// While matches exist, no popup is opened.
		assertEquals(null, popup());

		search.setText("teleport");
		click(searchButton);
		// With no match, the popup shows the response text, a blank line and then the word that
		// was searched.
		assertEquals(faq.getString(R.string.FAQScreen_SearchResponse) + "\n\nteleport",
				((TextView) popup().getContentView().findViewById(R.id.answer_text)).getText().toString());
	}

	@Test
	public void aNewWordStartsTheSearchOver() throws Exception {
		FAQActivity faq = open(tab(logIn(), 4, MoreTabActivity.class), R.id.MoreTabScreen_FAQButton, FAQActivity.class);
		EditText search = faq.findViewById(R.id.FAQScreen_SearchText);
		View searchButton = faq.findViewById(R.id.FAQScreen_SearchButton);
		// Questions 15 and 16 are the first two about alerts; 16 is the only one about acknowledging.
		search.setText("alert");
		// Two presses on "alert" leave the highlight on 16. The press after the word changes must
		// still land on the new word's first match.
		click(searchButton);
		click(searchButton);
		search.setText("acknowledge");
		click(searchButton);
		assertEquals(faq.getResources().getColor(R.color.Yellow), ((Button) faq.findViewById(16)).getCurrentTextColor());
	}

	/**
	 * Sends a down and an up at the same moment at height 100, so the view sees a tap at x with no
	 * drag.
	 */
	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 100, 0));
	}

	/**
	 * Native graphics mode makes drawing produce real pixels, which the check at the end reads.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void instructionsPageForwardAndBackAndStopAtTheLastPage() throws Exception {
		InstructionsActivity instructions = open(tab(logIn(), 4, MoreTabActivity.class),
				R.id.MoreTabScreen_InstructionsButton, InstructionsActivity.class);
		CurlView pages = instructions.findViewById(R.id.CurlView);
		// The view is measured and laid out by hand at 300 by 500, so a tap at x 250 falls on the
		// right side and one at 50 falls on the left.
		pages.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		pages.layout(0, 0, 300, 500);
		assertEquals(0, pages.getCurrentIndex());
		tap(pages, 250);
		tap(pages, 250);
		// Two right taps from page 0 give index 2, and the left tap below goes back one.
		assertEquals(2, pages.getCurrentIndex());
		tap(pages, 50);
		assertEquals(1, pages.getCurrentIndex());
		// Twenty more right taps from index 1 would pass 21, but the index stops at 15, the last
		// of sixteen pages.
		for (int i = 0; i < 20; i++) {
			tap(pages, 250);
		}
		assertEquals(15, pages.getCurrentIndex());

		// The last page is drawn: the page's own colour fills the middle of the view.
		Bitmap screen = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
		pages.draw(new Canvas(screen));
		Bitmap page16 = ((android.graphics.drawable.BitmapDrawable) instructions.getResources()
				.getDrawable(R.drawable.page16)).getBitmap();
		// The centre of the drawn view must have the same colour as a point inside the page16
		// picture, which shows the last page is what gets drawn.
		assertEquals(page16.getPixel(30, 50), screen.getPixel(150, 250));
	}
}
