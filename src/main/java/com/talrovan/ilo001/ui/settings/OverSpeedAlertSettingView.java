/*
 * Places the alert's enable checkbox row above a row that holds a threshold label, a spinner of
 * over-speed values and a unit label. The value chosen in the spinner is written into the current
 * locator's over-speed threshold. The spinner listener looks the locator up by mLocatorId each
 * time it fires, so once setLocatorId points the view at another locator, later choices go to that
 * locator. setLocatorId also refreshes the embedded checkbox row, the spinner selection and the
 * unit label from the model.
 */
package com.talrovan.ilo001.ui.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.model.locators.OverSpeedThreshold;
import com.talrovan.ilo001.ui.adapter.OverSpeedAdapter;

public class OverSpeedAlertSettingView extends AlertSettingView {
	private Spinner mSpnOverSpeed;
	private OverSpeedAdapter mOverSpeedAdapter;
	private TextView mTxtUnit;
	private SimpleAlertSettingView mSimpleView;

	@Override
	public void setLocatorId(Integer locatorId) {
		super.setLocatorId(locatorId);

		// The embedded checkbox row keeps its own locator id, so it has to be pointed at the new
		// locator as well.
		mSimpleView.setLocatorId(locatorId);

		Locator locator = Model.getInstance().getLocators()
				.getLocatorsById().get(mLocatorId);

		OverSpeedThreshold speedThreshold = locator.getOverSpeedThreshold();

		// change the spn_over_speed content to the stored values for the current locator's over speed threshold
		mSpnOverSpeed.setSelection(mOverSpeedAdapter.getItemPosition(speedThreshold
				.getOverSpeedThreshold()));

		// A null unit, or any unit other than imperial, falls through to km/h, because the
		// comparison is made on the literal.
		if ("imperial".equals(Model.getInstance().getUserPreferences().getUnit()))
			mTxtUnit.setText("mph");
		else
			mTxtUnit.setText("km/h");
	}

	public OverSpeedAlertSettingView(Context context, Integer alertId, Integer locatorId) {
		super(context, alertId, locatorId);

		Locator locator = Model.getInstance().getLocators()
				.getLocatorsById().get(mLocatorId);

		OverSpeedThreshold speedThreshold = locator.getOverSpeedThreshold();

		setOrientation(LinearLayout.VERTICAL);

		// build the alert name and checkbox
		mSimpleView = new SimpleAlertSettingView(context, alertId, locatorId);
		addView(mSimpleView);

		// create the over speed controls
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParams.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);
		
		LinearLayout thresholdRow = new LinearLayout(context);
		thresholdRow.setOrientation(LinearLayout.HORIZONTAL);
		thresholdRow.setGravity(Gravity.CENTER);
		this.addView(thresholdRow, layoutParams);
		
		// create the threshold label
		LinearLayout.LayoutParams layoutParamsWC = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParamsWC.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);	
		
		TextView thresholdLabel = new TextView(context);
		thresholdLabel.setText(R.string.SetupTabScreen_Threshold);
		thresholdRow.addView(thresholdLabel, layoutParamsWC);

		// create the threshold spinner
		mOverSpeedAdapter = new OverSpeedAdapter(context);

		// A new LayoutParams instance gives the spinner its own margins instead of reusing the
		// label's.
		layoutParamsWC = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParamsWC.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);
		
		mSpnOverSpeed = new Spinner(context);
		mSpnOverSpeed.setAdapter(mOverSpeedAdapter);

		// The selection is set before the listener is attached, so this call does not hand the
		// value read from the model to the listener.
		mSpnOverSpeed.setSelection(mOverSpeedAdapter.getItemPosition(speedThreshold
				.getOverSpeedThreshold()));

		mSpnOverSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The stored value is the adapter item at the chosen position, cast to Integer, so
				// the adapter has to hold Integer items.
				Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mLocatorId);
				OverSpeedThreshold speedThreshold = locator.getOverSpeedThreshold();
				speedThreshold.setOverSpeedThreshold(getContext(), (Integer) mOverSpeedAdapter.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
		});

		thresholdRow.addView(mSpnOverSpeed, layoutParamsWC);
		
		LinearLayout.LayoutParams layoutParamsWrap = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParamsWrap.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);
		
		// create the unit label
		mTxtUnit = new TextView(context);
		// Applies the same unit rule as setLocatorId, once, at construction.
		if ("imperial".equals(Model.getInstance().getUserPreferences().getUnit()))
			mTxtUnit.setText("mph");
		else
			mTxtUnit.setText("km/h");

		thresholdRow.addView(mTxtUnit, layoutParamsWrap);
	}
}
