/*
 * Draws pages supplied by a PageProvider, asking it on every draw to fill a new CurlPage at the
 * size of the page's area, then showing that page's front texture or, if there is none, its front
 * colour. mCurrentIndex is the state shared by touch and drawing: taps change it and onDraw reads
 * it. SHOW_TWO_PAGES shows the page before it and the page at it; any other mode shows one page.
 * Setters that change the picture call invalidate so that onDraw runs again.
 */
package com.talrovan.ilo001.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Plain page view: draws the front of the current page (two pages side by side in the two-page
 * view mode) as its PageProvider paints it at the view's size. A tap or swipe that ends on the
 * right half moves to the next page, on the left half to the previous one.
 */
public class CurlView extends View {

	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	public interface PageProvider {
		int getPageCount();

		void updatePage(CurlPage page, int width, int height, int index);
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	private PageProvider mPageProvider;
	private SizeChangedObserver mSizeChangedObserver;
	private int mCurrentIndex;
	private boolean mAllowLastPageCurl = true;
	private int mViewMode = SHOW_ONE_PAGE;
	private float mMarginLeft, mMarginTop, mMarginRight, mMarginBottom;
	private int mBackgroundColor;

	public CurlView(Context context) {
		super(context);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageProvider(PageProvider pageProvider) {
		mPageProvider = pageProvider;
		invalidate();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
		invalidate();
	}

	public void setAllowLastPageCurl(boolean allowLastPageCurl) {
		mAllowLastPageCurl = allowLastPageCurl;
	}

	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		invalidate();
	}

	public void setMargins(float left, float top, float right, float bottom) {
		mMarginLeft = left;
		mMarginTop = top;
		mMarginRight = right;
		mMarginBottom = bottom;
		invalidate();
	}

	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lifting of a finger acts, so a swipe counts where it ends. Returning true for
		// every event keeps the view receiving the rest of each gesture after its ACTION_DOWN.
		if (event.getAction() == MotionEvent.ACTION_UP && mPageProvider != null) {
			int count = mPageProvider.getPageCount();
			if (event.getX() > getWidth() / 2f) {
				// With a count of 3, index 1 steps to 2. Index 2 steps to 3 only when
				// mAllowLastPageCurl is set, and drawPage draws nothing for index 3, so the
				// background shows in its place.
				if (mCurrentIndex < count - 1 || (mAllowLastPageCurl && mCurrentIndex < count)) {
					setCurrentIndex(mCurrentIndex + 1);
				}
			} else if (mCurrentIndex > 0) {
				setCurrentIndex(mCurrentIndex - 1);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBackgroundColor);
		// Margins are fractions of the view's size. With a width of 1000 and left and right
		// margins of 0.1, the area runs from x 100 to x 900.
		Rect area = new Rect((int) (getWidth() * mMarginLeft), (int) (getHeight() * mMarginTop),
				(int) (getWidth() * (1 - mMarginRight)), (int) (getHeight() * (1 - mMarginBottom)));
		if (mViewMode == SHOW_TWO_PAGES) {
			int middle = area.centerX();
			// At index 0 the left half gets index -1, which drawPage skips, so only the right half
			// shows a page.
			drawPage(canvas, new Rect(area.left, area.top, middle, area.bottom), mCurrentIndex - 1);
			drawPage(canvas, new Rect(middle, area.top, area.right, area.bottom), mCurrentIndex);
		} else {
			drawPage(canvas, area, mCurrentIndex);
		}
	}

	private void drawPage(Canvas canvas, Rect area, int index) {
		if (mPageProvider == null || index < 0 || index >= mPageProvider.getPageCount()
				|| area.width() <= 0 || area.height() <= 0) {
			return;
		}
		CurlPage page = new CurlPage();
		mPageProvider.updatePage(page, area.width(), area.height(), index);
		Bitmap front = page.getTexture(CurlPage.SIDE_FRONT);
		if (front != null) {
			canvas.drawBitmap(front, null, area, null);
		} else {
			// The clip keeps the colour fill inside the page's area, and restore removes the clip
			// before the next page is drawn.
			canvas.save();
			canvas.clipRect(area);
			canvas.drawColor(page.getColor(CurlPage.SIDE_FRONT));
			canvas.restore();
		}
	}
}
