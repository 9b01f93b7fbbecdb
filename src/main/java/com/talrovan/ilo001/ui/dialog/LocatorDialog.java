/*
 * Builds a dialog listing every locator in the model as a checkbox row, under a Done button that
 * closes it. It counts the active locators and observes each one. Whenever a locator reports a new
 * active state, the count is adjusted; while exactly one stays active, that locator's checkbox is
 * disabled so it cannot be switched off. refresh() updates existing rows from the model and
 * appends rows for locators that have appeared since.
 */
package com.talrovan.ilo001.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.model.locators.Locators;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

public class LocatorDialog extends Dialog implements Observer
{
	/**
	 * Number of observed locators that are active, kept by adding or subtracting one as states
	 * arrive rather than recounted.
	 */
	private int mActiveLocatorCount;
	LinearLayout mRoot;
	
	public LocatorDialog(Context context)
	{
		super(context);
		
		setTitle(R.string.LocatorDialog_Title);
		
		mActiveLocatorCount = 0;
		
		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins apply only to the Done button; the locator rows are added with default
		// layout parameters.
		rootParams.setMargins(16, 8, 16, 8);
		
		Button doneButton = new Button(context);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		
		doneButton.setText(R.string.StandardButton_Done);
		mRoot.addView(doneButton, rootParams);
		
		
		
		LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT);
		Set<Integer> locatorsIds = Model.getInstance().getLocators().getLocatorsById().keySet();
				
		for (Iterator<Integer> it = locatorsIds.iterator(); it.hasNext(); )
		{
			Integer locatorId = it.next();
			mRoot.addView(new LocatorDialogItem(context, locatorId));
		}
		
		setContentView(mRoot, userParams);
		
		Locators locators = Model.getInstance().getLocators();
		// Observing and counting happen after all rows exist, so setGrayoutCheckbox below reaches
		// every row.
		for (Iterator<Integer> it = locators.getLocatorsById().keySet().iterator(); it.hasNext(); )
		{
			Locator locator = locators.getLocatorsById().get(it.next());
			locator.addObserver(this);
			
			if (locator.isActive())
			{
				mActiveLocatorCount++;
			}
		}
		setGrayoutCheckbox();
		
	}
	
	public void refresh()
	{
		Set<Integer> currentLocatorIds = new TreeSet<Integer>();
		
		// The Done button is not a LocatorDialogItem and is skipped by the type check.
		for (int i = 0; i<mRoot.getChildCount(); i++)
		{
			if (mRoot.getChildAt(i) instanceof LocatorDialogItem)
			{
				LocatorDialogItem item = (LocatorDialogItem) mRoot.getChildAt(i);
				currentLocatorIds.add(item.getLocatorId());
				
				item.refresh();
			}
		}
		
		Set<Integer> locatorIds = Model.getInstance().getLocators().getLocatorsById().keySet();
		
		for (Iterator<Integer> it = locatorIds.iterator(); it.hasNext(); )
		{
			Integer locatorId = it.next();
			
			if (!currentLocatorIds.contains(locatorId))
			{
				mRoot.addView(new LocatorDialogItem(mRoot.getContext(), locatorId));
				Locator locator = Model.getInstance().getLocators().getLocatorsById().get(locatorId);
				locator.addObserver(this);
				
				if (locator.isActive())
				{
					mActiveLocatorCount++;
				}
				
				// Re-applied after each new row so that row's checkbox also follows the current
				// count.
				setGrayoutCheckbox();
			}
		}
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		// A Locator notifies its new active state as a Boolean, and its new name as a String.
		if (o instanceof Locator && arg instanceof Boolean)
		{
			boolean isActive = (Boolean) arg;
			
			if (isActive)
			{
				mActiveLocatorCount++;
			}
			else
			{
				// Example: with two active locators, unchecking one brings the count to 1, and the
				// remaining active checkbox is disabled.
				mActiveLocatorCount--;				
			}
			
			setGrayoutCheckbox();
		}
	}
	
	private void setGrayoutCheckbox()
	{
		// If there is only one active locator, don't let user set it
		// invisible.
		
		if (mActiveLocatorCount == 1)
		{
			// updateCheckboxStatus leaves rows of inactive locators untouched, so only the single
			// active row becomes disabled.
			for (int i = 0; i<mRoot.getChildCount(); i++)
			{
				if (mRoot.getChildAt(i) instanceof LocatorDialogItem)
				{
					((LocatorDialogItem)mRoot.getChildAt(i)).updateCheckboxStatus(false);
				}
			}
		}
		else
		{
			for (int i = 0; i<mRoot.getChildCount(); i++)
			{
				if (mRoot.getChildAt(i) instanceof LocatorDialogItem)
				{
					LocatorDialogItem item = (LocatorDialogItem) mRoot.getChildAt(i);
					item.updateCheckboxStatus(true);
				}
			}			
		}
	}
}
