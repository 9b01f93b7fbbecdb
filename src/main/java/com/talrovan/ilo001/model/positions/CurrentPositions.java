/*
 * Keeps the latest position of each locator, keyed by locator id, built from a current position
 * reply. That reply is a JSON object whose keys are locator ids and whose values may hold a
 * "position" object. Each parse removes a locator whose position has gone, adds a locator seen for
 * the first time, and replaces an entry whose timestamp differs; a matching timestamp leaves the
 * old Position object in place. From the second parse on, each added or replaced position is
 * marked current and its locator's FindMe is flagged up to date, so the first reply only seeds the
 * map. resetAll returns to that seeding state.
 */
package com.talrovan.ilo001.model.positions;

import android.content.Context;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentPositions extends Observable implements
		RefreshOperationDelegate {

	// global properties
	private String mServerAddress;
	// Positions
	private Map<Integer, Position> mCurrentPositionByLocatorId;
	/**
	 * False until a parseReply call completes without throwing; resetAll sets it back to false.
	 */
	private boolean mFirstUpdateDone;

	// Getters
	public Map<Integer, Position> getCurrentPositionByLocatorId() { return mCurrentPositionByLocatorId; }

	// refresh properties
	@Override
	public String getServerAddress() {
		return mServerAddress;
	}

	// constructors
	public CurrentPositions(String serverAddress) {
		mServerAddress = serverAddress;
		mCurrentPositionByLocatorId = new TreeMap<Integer, Position>();
		mFirstUpdateDone = false;
	}

	@Override
	public List<NameValuePair> getRequestData() {
		List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
		requestData.add(new BasicNameValuePair("action", "get"));
		requestData.add(new BasicNameValuePair("desc", "current position"));
		return requestData;
	}

	@Override
	public void parseReply(Context context, String reply)
			throws ReplyParseException {

		try {
			JSONObject root = new JSONObject(reply);

			Iterator<String> i = root.keys();
			while (i.hasNext()) {
				String locatorIdStr = i.next();
				// Keys are parsed as decimal integers, so the key "12" addresses locator 12.
				Integer locatorId = Integer.valueOf(locatorIdStr);
				// optJSONObject returns null when "position" is absent or not an object, and that
				// null is how a locator with no current fix is detected.
				JSONObject positionDataDictionary = root.getJSONObject(
						locatorIdStr).optJSONObject("position");

				// Cases: no position but an entry means remove; a position with no entry means
				// add; a position with an entry means compare timestamps. No position and no entry
				// matches no branch and changes nothing.
				if ((positionDataDictionary == null)
						&& mCurrentPositionByLocatorId.containsKey(locatorId)) {
					setChanged();
					mCurrentPositionByLocatorId.remove(locatorId);
				} else if ((positionDataDictionary != null)
						&& !mCurrentPositionByLocatorId.containsKey(locatorId)) {
					setChanged();
					Position reusablePosition = new Position(context,
							positionDataDictionary, locatorId);
					// On the first parse after construction or resetAll, new positions are stored
					// without being marked current, so loading the initial state does not flag
					// every locator as freshly updated.
					if (mFirstUpdateDone) {
						Locator locator = Model.getInstance().getLocators()
								.getLocatorsById().get(locatorId);

						// Locks the Locator while its FindMe state is updated; the locator id from
						// the reply must already be in the model's locators map.
						synchronized (locator) {
							locator.getFindMe().setUpToDate(context, true);
						}

						reusablePosition.setCurrent(true, context);
					}
					mCurrentPositionByLocatorId.put(locatorId,
							reusablePosition);
				} else if (positionDataDictionary != null) {
					// A fresh Position is parsed only to compare its time; if the timestamp
					// matches it is discarded, and the stored object keeps its current flag and
					// icon.
					Position reusablePosition = new Position(context,
							positionDataDictionary, locatorId);
					// Only the timestamp decides whether the entry is replaced; coordinates, AGPS
					// flag and beacon are not compared.
					if (!reusablePosition.getTime().equals(
							mCurrentPositionByLocatorId.get(locatorId)
									.getTime())) { // test time actualization
						setChanged();
						if (mFirstUpdateDone) {
							Locator locator = Model.getInstance().getLocators()
									.getLocatorsById().get(locatorId);

							synchronized (locator) {
								locator.getFindMe().setUpToDate(context, true);
							}

							reusablePosition.setCurrent(true, context);
						}
						mCurrentPositionByLocatorId.put(locatorId,
								reusablePosition);
					}
				} // positionDataDictionary != nil
			} // foreach
		} catch (JSONException e) {
			throw new ReplyParseException(e);
		} catch (ParseException e) {
			// ParseException comes from the server date format in the Position constructor. After
			// either failure the map keeps whatever was applied before it, and both the
			// notification and the first-update flag are skipped.
			throw new ReplyParseException(e);
		}

		// Notification
		notifyObservers(mCurrentPositionByLocatorId);

		// First update done
		mFirstUpdateDone = true;
	}

	public void resetAll() {
		// Clears in place, so a map already handed out by the getter is emptied too. No observers
		// are notified, and the next parse seeds again without marking anything current.
		mCurrentPositionByLocatorId.clear();
		mFirstUpdateDone = false;

	}
}
