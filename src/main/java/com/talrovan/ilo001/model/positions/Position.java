/*
 * Represents one reported point of a locator: coordinates, timestamp, an AGPS flag, a beacon name
 * and the map icon drawn for it. The JSON constructor parses the timestamp with the model's server
 * date format into a Calendar in the user's time zone and locale. It then picks the locator's
 * normal icon for the AGPS flag, and setCurrent later switches between the normal and the current
 * icon. Equality looks only at time and locator id.
 */
package com.talrovan.ilo001.model.positions;

import android.annotation.SuppressLint;
import android.content.Context;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Position {

	private LatLng mPoint;
	private Calendar mTime;
	private boolean mAGPS = false;
	private boolean mCurrent = false;

	private Integer mLocatorId;
	private int mIcon;
	private String mBeacon;

	public Calendar getTime() {
		return mTime;
	}

	@SuppressLint("SimpleDateFormat")
	public String getTimeString() {
		SimpleDateFormat format;

		// A new formatter is built on every call from the user's date-time pattern, so a changed
		// preference applies from the next call on.
		format = new SimpleDateFormat(Model.getInstance().getUserPreferences()
				.getDateTimeFormat());

		return format.format(mTime.getTime());
	}

	public Integer getLocatorId() {
		return mLocatorId;
	}

	public LatLng getPoint() {
		return mPoint;
	}

	public Position(Context context, Calendar time) {
		// Starts at latitude 0, longitude 0 with no locator id, icon or beacon set.
		mPoint = new LatLng(0d, 0d);
		// The Calendar is cloned so later changes to the caller's Calendar cannot move this
		// position's time.
		mTime = (Calendar) time.clone();
		mAGPS = false;
	}

	public Position(Context context, JSONObject dictionary, Integer locatorId)
			throws JSONException, ParseException {

		mPoint = extractPoint(dictionary);
		mLocatorId = locatorId;

		String temp = dictionary.getString("timestamp");
		mTime = Calendar.getInstance(Model.getInstance().getUserPreferences()
				.getTimeZone(), Model.getInstance().getUserPreferences()
				.getLocale());
		// The timestamp string must match the model's server date format or parse throws
		// ParseException; the instant it yields is then held in the user's time zone.
		mTime.setTime(Model.getInstance().getServerDateFormat().parse(temp));

		temp = dictionary.getString("agps");

		// Only "yes" in any letter case counts as AGPS.
		if ("yes".equalsIgnoreCase(temp)) {
			mAGPS = true;
		} else {
			mAGPS = false;
		}

		Locator locator = Model.getInstance().getLocators()
				.getLocatorsById().get(locatorId);

		// The locator must already be in the model's locators map. The normal icon is chosen here,
		// and setCurrent(true, …) replaces it later.
		mIcon = locator.getNormalImage(context, mAGPS);

		// "wt_name" is required; if it is missing, getString throws JSONException and no Position
		// is built.
		mBeacon = dictionary.getString("wt_name");
	}

	public Position(Calendar time, LatLng position) {
		mPoint = position;
		mTime = (Calendar) time.clone();
		mAGPS = false;
	}

	private Position(Calendar time, LatLng position, Integer locatorId,
			boolean agps, int icon, String beacon) {
		mPoint = position;
		mTime = (Calendar) time.clone();
		mLocatorId = locatorId;
		mAGPS = agps;
		mIcon = icon;
		mBeacon = beacon;
	}

	public boolean isAGPS() {
		return mAGPS;
	}

	public boolean isCurrent() {
		return mCurrent;
	}

	public int getIcon() {
		return mIcon;
	}

	public String getBeacon() {
		return mBeacon;
	}

	/**
	 * The icon is recomputed from the locator and the stored AGPS flag on every call, so it always
	 * matches the flag just set.
	 */
	public void setCurrent(boolean current, Context context) {
		mCurrent = current;

		Locator locator = Model.getInstance().getLocators()
				.getLocatorsById().get(mLocatorId);

		if (mCurrent) {
			mIcon = locator.getCurrentImage(context, mAGPS);
		} else {
			mIcon = locator.getNormalImage(context, mAGPS);
		}
	}

	// Méthodes privées
	private static LatLng extractPoint(JSONObject dictionary)
			throws JSONException {
		double longitude = 0;
		double latitude = 0;

		longitude = dictionary.getDouble("longitude");
		latitude = dictionary.getDouble("latitude");

		// LatLng takes latitude first, so a dictionary with longitude 2.35 and latitude 48.85
		// becomes LatLng(48.85, 2.35).
		LatLng point = new LatLng(latitude, longitude);

		return point;
	}

	@Override
	public boolean equals(Object o) {
		if ((o == null) || !(o instanceof Position)) {
			return false;
		}

		Position position = (Position) o;

		// Positions with the same time and locator id are equal even if their coordinates, icon or
		// beacon differ.
		return ((mTime.equals(position.getTime())) && (mLocatorId
				.equals(position.getLocatorId())));
	}

	@Override
	public Object clone() {
		// The private constructor carries over every field except mCurrent and clones the time.
		// The copy therefore starts with mCurrent false but keeps the icon, which may be the
		// current one.
		return new Position(mTime, getPoint(), mLocatorId, mAGPS, mIcon, mBeacon);
	}

}
