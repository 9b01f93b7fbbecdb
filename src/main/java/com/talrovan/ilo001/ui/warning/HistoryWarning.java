/*
 * Shows a message as a horizontal bar: a warning icon followed by white text on a half-transparent
 * black background. The text can be replaced later from a string or a string resource id.
 */
package com.talrovan.ilo001.ui.warning;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovan.ilo001.R;

public class HistoryWarning extends LinearLayout {

	private TextView mTextView;

	public HistoryWarning(Context context, int stringId) {
		super(context);
		internalInitialize(context.getString(stringId));
	}

	public HistoryWarning(Context context, String message) {
		super(context);
		internalInitialize(message);
	}

	private void internalInitialize(String message) {
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(0x80000000);

		// One LayoutParams object with 2-pixel margins is shared by the icon and the text, so both
		// get the same wrap-content size and spacing.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 2, 2, 2);

		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(getContext().getResources().getDrawable(
            R.drawable.warning_icon));
		addView(imageView, params);

		mTextView = new TextView(getContext());
		mTextView.setText(message);
		mTextView.setTextColor(0xFFFFFFFF);
		addView(mTextView, params);
	}
	
	public void refreshMessage(String message) {
	    mTextView.setText(message);
	}

	public void refreshMessage(int resId) {
        mTextView.setText(resId);
    }
	
}
