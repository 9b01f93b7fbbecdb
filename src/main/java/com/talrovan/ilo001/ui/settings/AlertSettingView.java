/*
 * Base row for per-locator alert settings. It keeps the alert type id and locator id that
 * subclasses use to look up model state, plus a margin in pixels.
 */
package com.talrovan.ilo001.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

public abstract class AlertSettingView extends LinearLayout {
	protected static final int DEFAULT_MARGIN_DP = 8;

	protected Integer mAlertTypeId;

	protected Integer mLocatorId;

	public Integer getAlertTypeId() {
		return mAlertTypeId;
	}

	public Integer getLocatorId() {
		return mLocatorId;
	}

	protected int mDefaultMarginPx = DEFAULT_MARGIN_DP;

	public void setLocatorId(Integer locatorId) {
		mLocatorId = locatorId;
	}

	public AlertSettingView(Context context, Integer alertTypeId, Integer locatorId) {
		super(context);

		mAlertTypeId = alertTypeId;
		mLocatorId = locatorId;

		final float scale = getResources().getDisplayMetrics().density;
		// Converts 8 dp to pixels by screen density and truncates the result: density 1.5 gives
		// 12, and density 2.0 gives 16.
		mDefaultMarginPx = (int) (DEFAULT_MARGIN_DP * scale);

		setBackgroundColor(Color.BLACK);
	}
}
