/*
 * Builds one horizontal row for a locator given by ID: a checkbox that reflects and sets whether
 * the locator is active, its name, its small icon and a find me button. Each click handler looks
 * the locator up in the model by ID when it runs rather than holding the instance. refresh() and
 * updateCheckboxStatus() let the owning dialog resync the checkbox with the model and enable or
 * disable it.
 */
package com.talrovan.ilo001.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;

/**
 * One row per locator: checkbox, name, icon, then a find me button. refresh() and
 * updateCheckboxStatus() expect the checkbox at child index 0.
 */
public class LocatorDialogItem extends LinearLayout
{
	private Integer mLocatorId;
	
	public Integer getLocatorId()
	{
		return mLocatorId;
	}
	
	public LocatorDialogItem(Context context, Integer locatorId)
	{
		super(context);
		
		mLocatorId = locatorId;
		
		setOrientation(LinearLayout.HORIZONTAL);
		
		// The locator must exist in the model; its state, name and icon are read once here.
		Locator locator = Model.getInstance().getLocators().getLocatorsById().get(locatorId);
		
		// The checkbox
		LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		checkboxParams.setMargins(8, 0, 8, 0);
		
		
		CheckBox checkBox = new CheckBox(context);
		checkBox.setChecked(locator.isActive());
		checkBox.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				CheckBox checkBox = (CheckBox)v;
				
				Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mLocatorId);
				
				// The new checked state is written straight to the model; the row itself changes
				// only through the checkbox's own toggle.
				locator.setActive(checkBox.isChecked());
			}
		});
		addView(checkBox);
		
				
		// The TextView
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		textViewParams.setMargins(8, 0, 8, 0);
		// Weight 1 lets the name take the width left over by the checkbox, icon and button.
		textViewParams.weight = 1;
		
		TextView locatorName = new TextView(context);
		locatorName.setText(locator.getName());
		// Gravity values are bit flags with no shared bits, so adding them combines them as OR
		// would.
		locatorName.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
		addView(locatorName, textViewParams);
		
		
		// The locator icon
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		imageLp.setMargins(8, 0, 8, 0);
		imageLp.gravity = Gravity.CENTER_VERTICAL;
		
		ImageView locatorIcon = new ImageView(context);
		locatorIcon.setImageDrawable(locator.getSmallImage(context));
		addView(locatorIcon, imageLp);
		
		// The find me button asks this locator alone for its position.
		Button findMeButton = new Button(context);
		findMeButton.setText(R.string.StandardButton_FindMe);
		findMeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Model.getInstance().getLocators().getLocatorsById().get(mLocatorId).getFindMe().start(getContext());
			}
		});
		addView(findMeButton);
	}
	
	public void refresh()
	{
		Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mLocatorId);
		CheckBox checkBox = (CheckBox) getChildAt(0);
		checkBox.setChecked(locator.isActive());
	}
	
	public void updateCheckboxStatus(boolean enabled)
	{
		Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mLocatorId);
		CheckBox checkBox = (CheckBox) getChildAt(0);
		
		// Only an active locator's checkbox is changed, so inactive rows keep their current
		// enabled state.
		if (locator.isActive())
		{
			checkBox.setEnabled(enabled);
		}
	}
}
