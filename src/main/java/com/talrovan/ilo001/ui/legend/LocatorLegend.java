/*
 * Keeps a vertical list of buttons, one for each active locator, in step with the model through
 * Observer callbacks. The constructor fills the list from the given locator ids. It registers with
 * the model, with the locator collection and with each listed locator. After that, update rebuilds
 * everything when the model changes, adds a row when the collection reports a new locator, and
 * adds or removes one row when a single locator changes. When no locator row is left, a
 * placeholder item takes its place, and addRow removes the placeholder again. onDestroy undoes the
 * registrations.
 */
package com.talrovan.ilo001.ui.legend;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.model.locators.Locators;

import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class LocatorLegend extends LinearLayout implements Observer {

	/**
	 * Every row and the placeholder share this one listener, so a single handler receives all
	 * legend clicks.
	 */
	View.OnClickListener mOnClickListener = null;
	
	public LocatorLegend(Context context, Collection<Integer> allLocatorIdsTemplate, View.OnClickListener onClickListener) {
		super(context);
		
		mOnClickListener = onClickListener;
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.argb(128, 0, 0, 0));
		this.setAlpha(0.8f);
		
		// Rows follow the iteration order of the given ids. An inactive locator gets no row yet
		// but is still observed, so it can appear once it becomes active.
		for (Iterator<Integer> i = allLocatorIdsTemplate.iterator(); i.hasNext();) {
			Integer locatorId = i.next();
			
			Locator locator = Model.getInstance().getLocators().getLocatorsById().get(locatorId);
			
			if (locator.isActive()) {
				LocatorLegendItem locatorLegendItem = new LocatorLegendItem(context, locatorId, mOnClickListener);
				this.addView(locatorLegendItem);
			}
			
			locator.addObserver(this);
		}
		
		// If none of the ids belongs to an active locator, the placeholder keeps the legend from
		// being blank.
		if (this.getChildCount() == 0) {
			EmptyLocatorLegendItem emptyLocatorLegendItem = new EmptyLocatorLegendItem(context, mOnClickListener);
			this.addView(emptyLocatorLegendItem);
		}

		Model.getInstance().addObserver(LocatorLegend.this);
		Model.getInstance().getLocators().addObserver(LocatorLegend.this);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// rebuild, extend or trim the legend depending on which part of the model changed
		
		if (observable instanceof Model) {
			removeAllRows();
			
			Locators locators = Model.getInstance().getLocators();
			
			for (Iterator<Integer> i = locators.getLocatorsById().keySet().iterator(); i.hasNext();) {
				Integer locatorId = i.next();
				
				Locator locator = locators.getLocatorsById().get(locatorId);

				//register for update changes
				locator.addObserver(LocatorLegend.this);
				
				if (locator.isActive()) {
					addRow(locator);
				}
			}
		}
		
		// The collection reports a newly added locator as the data argument. From here on that
		// locator is observed, and it is shown only if it is active.
		if (observable instanceof Locators && data != null && data instanceof Locator) {
			Locator locator = (Locator) data;
			locator.addObserver(LocatorLegend.this);
			
			if (locator.isActive()) {
				addRow(locator);
			}
		}
		
		if (observable instanceof Locator) {
			Locator locator = (Locator) observable;
			if (locator.isActive()) {
				addRow(locator);
			} else {
				removeRow(locator);
			}
		}
	}
	
	private void addRow(Locator locator) {
		// drop any non-locator children (the empty item) and check whether the locator is already listed
		boolean locatorLegendFound = false;
		
		// Walks backwards so that removeViewAt(i) never shifts a child that has yet to be visited.
		// Example: the legend holds only the placeholder and locator 5 turns active. The
		// placeholder is removed, no match is found, and one row for 5 is appended. A second call
		// for 5 finds that row and adds nothing.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			
			if (child instanceof LocatorLegendItem) {
				LocatorLegendItem locatorLegendItem = (LocatorLegendItem) child;

				if (locatorLegendItem.getLocatorId().equals(locator.getLocatorId())) {
					locatorLegendFound = true;
				}
			} else {
				removeViewAt(i);
			}
		}

		if (!locatorLegendFound) {
			LocatorLegendItem locatorLegendItem = new LocatorLegendItem(getContext(), locator.getLocatorId(), mOnClickListener);
			addView(locatorLegendItem);
		}
	}
	
	private void removeRow(Locator locator) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);

			if (child instanceof LocatorLegendItem) {
				LocatorLegendItem locatorLegendItem = (LocatorLegendItem) child;

				if (locatorLegendItem.getLocatorId().equals(locator.getLocatorId())) {
					removeViewAt(i);
					break;
				}
			}
		}
		
		// Example: the only row, for locator 5, is removed when 5 turns inactive. No children are
		// left, so the placeholder comes back.
		if (getChildCount() == 0) {
			EmptyLocatorLegendItem emptyLocatorLegendItem = new EmptyLocatorLegendItem(getContext(), mOnClickListener);
			addView(emptyLocatorLegendItem);
		}
	}
	
	private void removeAllRows() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);

			if (child instanceof LocatorLegendItem) {
				removeViewAt(i);
			}
		}
		
        // Placeholder children are kept by the loop above, so one is added only when none is left;
        // addRow removes every one of them once a row is added.
        if (getChildCount() == 0) {
            EmptyLocatorLegendItem emptyLocatorLegendItem = new EmptyLocatorLegendItem(getContext(), mOnClickListener);
            addView(emptyLocatorLegendItem);
        }
	}

	/**
	 * Deregisters only the locators that are still in the collection at the time of the call.
	 */
	public void onDestroy(){
		//de register for updates from the model and individual locators
		Model.getInstance().deleteObserver(LocatorLegend.this);
		Model.getInstance().getLocators().deleteObserver(LocatorLegend.this);
		for (Locator locator : Model.getInstance().getLocators().getLocatorsById().values()) {
			locator.deleteObserver(LocatorLegend.this);
		}
	}
}
