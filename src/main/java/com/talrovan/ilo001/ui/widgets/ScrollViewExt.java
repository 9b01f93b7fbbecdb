/*
 * Tells its listener when the scroll position reaches the bottom of its last child, checking again
 * on every scroll change.
 */
package com.talrovan.ilo001.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when it is scrolled to the end of its content.
 */
public class ScrollViewExt extends ScrollView {

	public interface OnBottomReachedListener {
		void onBottomReached(View view);
	}

	private OnBottomReachedListener mListener;

	public ScrollViewExt(Context context) {
		super(context);
	}

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBottomReachedListener(OnBottomReachedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View content = getChildAt(getChildCount() - 1);
		// With a content bottom of 2000, a height of 800 and a scrollY of 1200, the difference is
		// 0 and the listener fires. It fires again on each later scroll change that still ends at
		// the bottom.
		if (mListener != null && content != null && content.getBottom() - (getHeight() + getScrollY()) <= 0) {
			mListener.onBottomReached(content);
		}
	}
}
