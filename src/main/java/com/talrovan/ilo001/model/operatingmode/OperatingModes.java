/*
 * Keeps the operating modes keyed by id and fills them from the server's reply to an operating
 * mode list request. parseReply creates an OperatingMode for each id it has not seen and refreshes
 * known ones in place. Observers of a single mode learn of its field changes through that mode.
 * Observers of this list are told only when a new id appears. Ids missing from a later reply stay
 * in the map, and the TreeMap keeps iteration in ascending id order.
 */
package com.talrovan.ilo001.model.operatingmode;

import android.content.Context;

import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatingModes extends Observable implements
		RefreshOperationDelegate {

	// global properties
	private String mServerAddress;
	private Map<Integer, OperatingMode> mOperatingModesById;

	// Getters
	public Map<Integer, OperatingMode> getOperatingModesById() {
		return mOperatingModesById;
	}

	// refresh properties
	@Override
	public String getServerAddress() {
		return mServerAddress;
	}

	// constructors
	public OperatingModes(String serverAddress) {
		mServerAddress = serverAddress;
		mOperatingModesById = new TreeMap<Integer, OperatingMode>();
	}

	@Override
	public List<NameValuePair> getRequestData() {
		List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
		requestData.add(new BasicNameValuePair("action", "get"));
		requestData.add(new BasicNameValuePair("desc", "operating mode list"));
		return requestData;
	}

	@Override
	public void parseReply(Context context, String reply)
			throws ReplyParseException {

		// Only new ids mark this list as changed; field changes on known modes are reported by
		// each OperatingMode itself.
		clearChanged();

		JSONObject operatingModeDictionary;
		OperatingMode operatingMode;
		Integer operatingModeId;

		try {
			JSONArray root = new JSONArray(reply);

			for (int i = 0; i < root.length(); ++i) {
				operatingModeDictionary = root.getJSONObject(i);

				// The id is read here, as well as in the OperatingMode constructor, so the map
				// lookup can choose between creating a mode and refreshing it.
				operatingModeId = operatingModeDictionary.getInt("id");
				operatingMode = mOperatingModesById.get(operatingModeId);

				if (operatingMode == null) {
					setChanged();
					operatingMode = new OperatingMode(operatingModeDictionary);
					mOperatingModesById.put(operatingModeId, operatingMode);
				} else {
					// refresh keeps the existing object, so references held elsewhere stay valid
					// and see the new values.
					operatingMode.refresh(operatingModeDictionary);
				}
			}

		} catch (JSONException e) {
			throw new ReplyParseException(e);
		} finally {
			// Because this runs in finally, observers receive the map even when parsing fails
			// partway, including any modes added before the bad entry. It fires only if setChanged
			// ran.
			notifyObservers(mOperatingModesById);
		}
	}

	public void resetAll() {
		// Replaces the map instead of clearing it, so a map already returned by
		// getOperatingModesById keeps its old entries; observers are not notified.
		mOperatingModesById = new TreeMap<Integer, OperatingMode>();
	}

}
