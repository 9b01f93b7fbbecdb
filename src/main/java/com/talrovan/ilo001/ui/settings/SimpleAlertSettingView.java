/*
 * Shows one alert type for one locator as a checkbox next to the alert type's name, and stores
 * checkbox clicks in the locator's enabled-alert map in the model. The alert type and the locator
 * are both read from the model by id, so both ids must be present there. setLocatorId reloads the
 * checkbox state for another locator, and the click listener always uses the current id.
 */
package com.talrovan.ilo001.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.alerts.AlertType;
import com.talrovan.ilo001.model.alerts.EnabledAlertTypes;
import com.talrovan.ilo001.model.locators.Locator;

public class SimpleAlertSettingView extends AlertSettingView {
	private CheckBox mEnabledCheckBox;

	@Override
	public void setLocatorId(Integer locatorId) {
		super.setLocatorId(locatorId);

		Locator locator = Model.getInstance().getLocators()
				.getLocatorsById().get(mLocatorId);
		
		EnabledAlertTypes enabledAlerts = locator.getEnabledAlertTypes();
		
		// The map value is unboxed for setChecked, so the map must hold an entry for mAlertTypeId.
		mEnabledCheckBox.setChecked(enabledAlerts.getAlertEnabledStateById()
				.get(mAlertTypeId));
	}

	public SimpleAlertSettingView(Context context, Integer alertTypeId, Integer locatorId) {
		super(context, alertTypeId, locatorId);

		Locator locator = Model.getInstance().getLocators()
				.getLocatorsById().get(mLocatorId);

		AlertType alertType = Model.getInstance().getAlertTypes().getAlertTypesById()
				.get(mAlertTypeId);

		EnabledAlertTypes enabledAlertTypes = locator.getEnabledAlertTypes();
		
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Color.BLACK);
		setPadding(mDefaultMarginPx, 0, mDefaultMarginPx, 0);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParams.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);

		mEnabledCheckBox = new CheckBox(context);
		mEnabledCheckBox.setChecked(enabledAlertTypes.getAlertEnabledStateById()
				.get(mAlertTypeId));
		// A click listener rather than a checked-change listener, so the programmatic setChecked
		// calls here and in setLocatorId save nothing.
		mEnabledCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mLocatorId);
				EnabledAlertTypes enabledAlertTypes = locator.getEnabledAlertTypes();
				enabledAlertTypes.setAlertEnabledState(getContext(), mAlertTypeId,
						cb.isChecked());
			}
		});

		// Case-sensitive substring test on the name. For a name that contains Tether, the checkbox
		// still shows its stored state but the user cannot toggle it.
		if (alertType.getName().contains("Tether"))
			mEnabledCheckBox.setEnabled(false);

		addView(mEnabledCheckBox);

		// Labels etc...

		layoutParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParams.setMargins(mDefaultMarginPx, 0, mDefaultMarginPx, 0);
		// With weight 1, the name label takes the width of the row that is left after the
		// checkbox.
		layoutParams.weight = 1;
		
		TextView alertName = new TextView(context);
		alertName.setText(alertType.getName());
		alertName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		addView(alertName, layoutParams);
	}
}
