/*
 * Shows the instruction pages as a page-curl book. onCreate picks one of two sets of 16 drawables
 * by the default language, then gives a PageProvider and a SizeChangedObserver to the CurlView.
 * The view asks PageProvider for the page count and for the content of each page at the size it
 * requests. SizeChangedObserver switches between one-page and two-page display as the view's shape
 * changes. The current page index survives activity recreation through
 * onRetainNonConfigurationInstance and getLastNonConfigurationInstance.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.ui.widgets.CurlPage;
import com.talrovan.ilo001.ui.widgets.CurlView;

import java.util.Locale;

public class InstructionsActivity extends Activity {
	private CurlView mCurlView;
	/**
	 * Drawable ids in reading order; entry i is page i of the CurlView, so the array length is the
	 * page count.
	 */
	private int[] mBitmapIds;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructionsscreen);
		
		 // getDisplayLanguage gives the language name in the default locale, so a French locale
		 // yields "français" and selects the French pages; both arrays hold 16 pages in matching
		 // order.
		 if (Locale.getDefault().getDisplayLanguage().startsWith("fr")) {
			 	mBitmapIds = new int[]{
						R.drawable.page1_fr,
						R.drawable.page2_fr,
						R.drawable.page3_fr,
						R.drawable.page4_fr,
						R.drawable.page5_fr,
						R.drawable.page6_fr,
						R.drawable.page7_fr,
						R.drawable.page8_fr,
						R.drawable.page9_fr,
						R.drawable.page10_fr,
						R.drawable.page11_fr,
						R.drawable.page12_fr,
						R.drawable.page13_fr,
						R.drawable.page14_fr,
						R.drawable.page15_fr,
						R.drawable.page16_fr};
			 } else {
				 mBitmapIds = new int[]{
							R.drawable.page1,
							R.drawable.page2,
							R.drawable.page3,
							R.drawable.page4,
							R.drawable.page5,
							R.drawable.page6,
							R.drawable.page7,
							R.drawable.page8,
							R.drawable.page9,
							R.drawable.page10,
							R.drawable.page11,
							R.drawable.page12,
							R.drawable.page13,
							R.drawable.page14,
							R.drawable.page15,
							R.drawable.page16};
		 }
		
		// Null on a first launch, so the book opens at page 0; after a recreation such as a
		// rotation it holds the Integer returned by onRetainNonConfigurationInstance.
		int index = 0;
		if (getLastNonConfigurationInstance() != null) {
			index = (Integer) getLastNonConfigurationInstance();
		}
		mCurlView = (CurlView) findViewById(R.id.CurlView);
		mCurlView.setPageProvider(new PageProvider());
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setCurrentIndex(index);
		mCurlView.setBackgroundColor(0xFF202830);
		mCurlView.setAllowLastPageCurl(false);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The activity's pause and resume are passed on to the CurlView through its own onPause
		// and onResume.
		mCurlView.onPause();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		mCurlView.onResume();
	}

	
	/**
	 * Bitmap provider.
	 */
	private class PageProvider implements CurlView.PageProvider {

		@Override
		public int getPageCount() {
			return mBitmapIds.length;
		}
		

		/**
		 * Draws drawable number index into a width x height bitmap, scaled to fit while keeping
		 * its aspect ratio, and centred; integer division truncates. Example: for 800x480 and a
		 * 600x1000 drawable, fitting to the width gives 800x1333, which is too tall, so the height
		 * is capped at 480 and the width becomes 480*600/1000 = 288; left then moves by
		 * (800-288)/2 = 256.
		 */
		private Bitmap loadBitmap(int width, int height, int index) {
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Same grey as the drawn rectangle and the back side, so the bands left beside a
			// fitted image match the page.
			b.eraseColor(0xFFEBEBEB);
			Canvas c = new Canvas(b);
			Drawable d = getResources().getDrawable(mBitmapIds[index]);

			// With margin and border at zero the rectangle covers the whole bitmap and the border
			// adjustments below change nothing; they matter only if these become positive.
			int margin = 0;
			int border = 0;
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			int imageWidth = r.width() - (border * 2);
			int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			if (imageHeight > r.height() - (border * 2)) {
				imageHeight = r.height() - (border * 2);
				imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
			}

			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + border + border;
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + border + border;

			Paint p = new Paint();
			p.setColor(0xFFEBEBEB);
			c.drawRect(r, p);
			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			d.setBounds(r);
			d.draw(c);

			return b;
		}

		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {

			// Every page: image as texture on the front, solid color on the back.
			switch (index) {
			case 0: {
				Bitmap front = loadBitmap(width, height, 0);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 1: {
				Bitmap front = loadBitmap(width, height, 1);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 2: {
				Bitmap front = loadBitmap(width, height, 2);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 3: {
				Bitmap front = loadBitmap(width, height, 3);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 4: {
				Bitmap front = loadBitmap(width, height, 4);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 5: {
				Bitmap front = loadBitmap(width, height, 5);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 6: {
				Bitmap front = loadBitmap(width, height, 6);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 7: {
				Bitmap front = loadBitmap(width, height, 7);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 8: {
				Bitmap front = loadBitmap(width, height, 8);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 9: {
				Bitmap front = loadBitmap(width, height, 9);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 10: {
				Bitmap front = loadBitmap(width, height, 10);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 11: {
				Bitmap front = loadBitmap(width, height, 11);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 12: {
				Bitmap front = loadBitmap(width, height, 12);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 13: {
				Bitmap front = loadBitmap(width, height, 13);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 14: {
				Bitmap front = loadBitmap(width, height, 14);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
			case 15: {
				Bitmap front = loadBitmap(width, height, 15);
				page.setTexture(front, CurlPage.SIDE_FRONT);
				page.setColor(0xFFEBEBEB, CurlPage.SIDE_BACK);
				break;
			}
				
			}
		}
	}

	/**
	 * CurlView size changed observer.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			// landscape shows two pages, portrait one
			if (w > h) {
				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				// Margins are zero in both modes, so the pages fill the whole view.
				mCurlView.setMargins(.0f, .0f, .0f, .0f);
				
			} else {
				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
				mCurlView.setMargins(.0f, .0f, .0f, .0f);
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The index is autoboxed to an Integer, which onCreate unboxes when the activity is
		// created again.
		return mCurlView.getCurrentIndex();
	}
}
