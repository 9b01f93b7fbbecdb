/*
 * A legend row button for one locator, built from the locator that the model holds under the given
 * id when the button is constructed. It shows the locator's name next to its small image when
 * getFindMe reports up to date, and next to its warning image otherwise. It keeps the id so that
 * LocatorLegend can match rows to locators.
 */
package com.talrovan.ilo001.ui.legend;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;

public class LocatorLegendItem extends Button {
	private Integer mLocatorId;

	public Integer getLocatorId() {
		return mLocatorId;
	}

	public LocatorLegendItem(Context context, Integer locatorId, View.OnClickListener clickListener) {
		super(context);

		mLocatorId = locatorId;
		
		Locator locator = Model.getInstance().getLocators().getLocatorsById().get(locatorId);
		
		this.setText(locator.getName());
		this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.setPadding(8, 4, 8, 4);
		this.setCompoundDrawablePadding(8);

		
		if (locator.getFindMe().isUpToDate()) {
			this.setCompoundDrawablesWithIntrinsicBounds(locator
					.getSmallImage(context), null, null, null);
		} else {
			this.setCompoundDrawablesWithIntrinsicBounds(locator
					.getWarningImage(context), null, null, null);
		}
		
		this.setTextColor(Color.WHITE);
		this.setBackgroundColor(Color.argb(64, 0, 0, 0));
		this.setHighlightColor(Color.rgb(128, 128, 128));
		this.setOnClickListener(clickListener);
	}
}
