/*
 * Holds one operating mode parsed from a JSON object with id, name, type and a yes/no selectable
 * flag. It tells observers when a later refresh changes any of these values. The id is read once,
 * at construction, and refresh rereads only the other three fields.
 */
package com.talrovan.ilo001.model.operatingmode;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatingMode extends Observable {
	
	// global properties
	private Integer mOperatingModeId;
	private String mName;
	private String mType;
	private boolean mSelectable;
	
	// Getters
	public Integer getOperatingModeId() { return mOperatingModeId; }
	public String getName() { return mName; }
	public boolean isSelectable() { return mSelectable; }
	public String getType() { return mType; }
	
	public boolean isAirplaneMode() { return ( mOperatingModeId == 5 ); }
	
	// Special "*" syntax
	public String getDisplayName() {
		String displayName = "";
		// A mode that is not selectable gets a leading asterisk, so a mode named "Eco" with
		// selectable "no" displays as "*Eco".
		if (!mSelectable) displayName += "*";
		displayName += mName;
	    return displayName ;       
	}
	
	// Constructors
	public OperatingMode(JSONObject dictionary) throws JSONException {
		
		mOperatingModeId = dictionary.getInt("id");			

		mName = dictionary.getString("name");
		mType = dictionary.getString("type");
		
		// Only "yes" in any letter case counts; "Yes" gives true, while "no" or any other text
		// gives false.
		mSelectable = "yes".equalsIgnoreCase(dictionary.getString("selectable"));
	}
	public void refresh(JSONObject dictionary) throws JSONException {
		
		String name = dictionary.getString("name");
		String type = dictionary.getString("type");
		boolean selectable = "yes".equalsIgnoreCase(dictionary.getString("selectable"));

		// Clearing first means the notification below fires only when at least one of the three
		// comparisons finds a difference.
		clearChanged();
		
		if (!name.equals(mName)) {
			mName = name;
			setChanged();
		}
		if (!type.equals(mType)) {
			mType = type;
			setChanged();
		}
		if (selectable != mSelectable) {
			mSelectable = selectable;
			setChanged();
		}
		// notifyObservers does nothing unless setChanged ran, so a refresh with identical data
		// notifies no one.
		notifyObservers();
	}
}
