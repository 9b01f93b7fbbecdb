/*
 * Describes one segment of a locator's track between two timed points. It carries the color of its
 * locator, looked up from the model when the segment is built.
 */
package com.talrovan.ilo001.model.positions;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

public class LocatorPath {

	private LatLng mStartPoint;
	private LatLng mEndPoint;
	private Calendar mStartDate;
	private Calendar mEndDate;
	private Integer mLocatorId;
	private int mColor;

	public LatLng getStartPoint() {
		return mStartPoint;
	}

	public LatLng getEndPoint() {
		return mEndPoint;
	}

	public Calendar getStartDate() {
		return mStartDate;
	}

	public Calendar getEndDate() {
		return mEndDate;
	}

	public Integer getLocatorId() {
		return mLocatorId;
	}

	public int getColor() {
		return mColor;
	}

	public LocatorPath(Calendar startDate, LatLng startPoint,
			Calendar endDate, LatLng endPoint, Integer locatorId) {

		mStartDate = startDate;
		mStartPoint = startPoint;
		mEndDate = endDate;
		mEndPoint = endPoint;
		mLocatorId = locatorId;
		Locator locator = Model.getInstance().getLocators().getLocatorsById()
				.get(locatorId);
		// The color is copied once, so later color changes on the locator do not reach an existing
		// path. The constructor requires locatorId to be present in the model's locators map.
		mColor = locator.getColor();
	}

	@Override
	public boolean equals(Object o) {
		if ((o == null) || !(o instanceof LocatorPath)) {
			return false;
		}

		LocatorPath locatorPath = (LocatorPath) o;

		// Two paths are equal when both endpoints, both dates and the locator id match; the color
		// takes no part in the comparison.
		return (mStartPoint.equals(locatorPath.getStartPoint()))
				&& (mEndPoint.equals(locatorPath.getEndPoint()))
				&& (mStartDate.equals(locatorPath.getStartDate()))
				&& (mEndDate.equals(locatorPath.getEndDate()))
				&& (mLocatorId.equals(locatorPath.getLocatorId()));
	}

}
