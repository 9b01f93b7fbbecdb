package com.talrovan.ilo001.model.alerts;

import android.content.Context;

import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class AlertTypes
 * 
 *        Links the server address to the alert types. The {@link JSONObject} is
 *        converted into a map from the id to the {@link AlertType}.
 * 
 */
public class AlertTypes extends Observable implements RefreshOperationDelegate {

    private String mServerAddress;

    // The alert types by alert type id
    private Map<Integer, AlertType> mAlertTypesById;

    public Map<Integer, AlertType> getAlertTypesById() {
	// This is the live map. A reference taken before resetAll keeps pointing at the old map.
	return mAlertTypesById;
    }

    @Override
    public String getServerAddress() {
	return mServerAddress;
    }

    /**
     * Constructs the alert type map with a server address.
     * 
     * @param serverAddress
     *            The address of the server
     */
    public AlertTypes(String serverAddress) {

	mServerAddress = serverAddress;

	// The ids are kept sorted, so when several types share a name, idForName returns the lowest
	// id.
	mAlertTypesById = new TreeMap<>();
    }

    @Override
    public List<NameValuePair> getRequestData() {

	List<NameValuePair> requestData = new ArrayList<>(2);
	requestData.add(new BasicNameValuePair("action", "get"));
	requestData.add(new BasicNameValuePair("desc", "alert list"));
	return requestData;
    }

    /**
     * Returns the id for the given name
     * 
     * @param alertTypeName
     *            The alert type name
     * @return The alert type id, or null if no alert type has this name
     */
    public Integer idForName(String alertTypeName) {
	// This is a linear scan over all types. A null name throws NullPointerException.
	Iterator<Integer> i = mAlertTypesById.keySet().iterator();
	while (i.hasNext()) {
	    Integer alertTypeId = i.next();
	    AlertType alertType = mAlertTypesById.get(alertTypeId);
	    if (alertTypeName.equals(alertType.getName())) {
		return alertTypeId;
	    }
	}
	return null;
    }

    @Override
    public void parseReply(Context context, String reply) throws ReplyParseException {

	// Push the map to notifyObservers() when an alert type is added
	clearChanged();

	try {
	    JSONArray root = new JSONArray(reply);
	    for (int i = 0; i < root.length(); i++) {

		// Get the server alert type
		JSONObject alertTypeDictionary = root.getJSONObject(i);
		// Types missing from the reply are kept. Only resetAll removes types.
		Integer alertTypeId = alertTypeDictionary.getInt("id");

		// Get the corresponding local alert type
		AlertType alertType = mAlertTypesById.get(alertTypeId);

		// Update the map content
		if (alertType == null) {
		    // Map has changed
		    if (!hasChanged()) {
			// Only an added type marks the map as changed. A refreshed type notifies its own
			// observers only.
			setChanged();
		    }
		    alertType = new AlertType(alertTypeDictionary);
		    mAlertTypesById.put(alertTypeId, alertType);
		} else {
		    // Refresh the existing alert type
		    alertType.refresh(alertTypeDictionary);
		}
	    }
	} catch (JSONException e) {
	    // Types parsed before the error stay in the map, and the finally block still notifies
	    // observers.
	    throw new ReplyParseException(e);
	} finally {
	    // Only notifies if an alert type was added
	    notifyObservers(mAlertTypesById);
	}
    }

    public void resetAll() {
	// Old types keep their observers, and no notification is sent.
	mAlertTypesById = new TreeMap<>();
    }
}
