package com.talrovan.ilo001.model.alerts;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each {@link AlertType} and its associated {@link Observable} has one-to-one
 * relationship.
 * 
 */
public class AlertType extends Observable {

	// Alert type properties
	private Integer mAlertTypeId;
	private String mName;
	private boolean mAlwaysOn;
	private boolean mWarningActivated;
	
	// Additional properties
	private boolean mHasThreshold;
	private boolean mHasContact;

	/**
	 * Constructs an alert type from a {@link JSONObject}.
	 * 
	 * @param dictionary
	 *            The JSONObject dictionary from the server
	 * @throws JSONException
	 */
	public AlertType(JSONObject dictionary) throws JSONException {

		// A missing or non-numeric id throws JSONException.
		mAlertTypeId = dictionary.getInt("id");
		mName = dictionary.getString("name");

		mAlwaysOn = "yes".equalsIgnoreCase(dictionary.getString("always_on"));

		// These three flags depend only on the type id and are never changed by refresh. Types 11
		// and 12 are the only ones with warnings off, and Alerts drops new alerts of such types.
		if (mAlertTypeId == 11 || mAlertTypeId == 12) {
			mWarningActivated = false;
		}
		else {
			mWarningActivated = true;
		}

		if (mAlertTypeId == 3) {
			mHasThreshold = true;
		}
		else {
			mHasThreshold = false;
		}

		if (mAlertTypeId == 5) {
			mHasContact = true;
		}
		else {
			mHasContact = false;
		}
	}

	/**
	 * Updates this {@link AlertType} with the latest info from the server.
	 * The observers to this {@link AlertType} only receive a notification if
	 * its name or always-on state has changed.
	 * 
	 * @param dictionary
	 *            The {@link JSONObject} dictionary from the server
	 * @throws JSONException
	 */
	public void refresh(JSONObject dictionary) throws JSONException {

		// Get properties from the server
		String name = dictionary.getString("name");
		boolean alwaysOn = "yes".equalsIgnoreCase(dictionary.getString("always_on"));

		// Notify the observers when any property changes
		clearChanged();

		// Both names come from getString, which never returns null here, so equals cannot fail on
		// null.
		if (!name.equals(mName)) {
			mName = name;
			setChanged();
		}

		if (alwaysOn != mAlwaysOn) {
			mAlwaysOn = alwaysOn;
			setChanged();
		}

		// Observers get no argument and are called only if a property changed.
		notifyObservers();
	}

	/**
	 * Getters
	 */
	public String getName() {
		return mName;
	}

	public Integer getAlertTypeId() {
		return mAlertTypeId;
	}

	public boolean isAlwaysOn() {
		return mAlwaysOn;
	}

	public boolean isWarningActivated() {
		return mWarningActivated;
	}

	public boolean hasThreshold() {
		return mHasThreshold;
	}

	public boolean hasContact() {
		return mHasContact;
	}
}
