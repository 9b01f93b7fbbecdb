/*
 * Holds how each side of one page looks: an optional Bitmap texture and a fill colour that is
 * opaque white (0xFFFFFFFF) until set. CurlView reads only the front side.
 */
package com.talrovan.ilo001.ui.widgets;

import android.graphics.Bitmap;

/**
 * One page of a CurlView: a texture or a plain colour for each side.
 */
public class CurlPage {

	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;

	private Bitmap mFrontTexture;
	private Bitmap mBackTexture;
	private int mFrontColor = 0xFFFFFFFF;
	private int mBackColor = 0xFFFFFFFF;

	public void setTexture(Bitmap texture, int side) {
		// Any side other than SIDE_FRONT selects the back, not just SIDE_BACK, and both getters
		// follow the same rule.
		if (side == SIDE_FRONT) {
			mFrontTexture = texture;
		} else {
			mBackTexture = texture;
		}
	}

	public Bitmap getTexture(int side) {
		return side == SIDE_FRONT ? mFrontTexture : mBackTexture;
	}

	public void setColor(int color, int side) {
		if (side == SIDE_FRONT) {
			mFrontColor = color;
		} else {
			mBackColor = color;
		}
	}

	public int getColor(int side) {
		return side == SIDE_FRONT ? mFrontColor : mBackColor;
	}
}
