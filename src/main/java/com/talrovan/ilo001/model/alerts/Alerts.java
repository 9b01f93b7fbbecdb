package com.talrovan.ilo001.model.alerts;

import android.content.Context;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.operations.PostOperationDelegate;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class Alerts
 * 
 *        Links a server address to the list of {@link Alert}s.
 * 
 *        Keeps the alerts by id and as a list sorted by timestamp (most recent
 *        first), tracks the alerts added and removed on the last update, and
 *        queues the ids of new alerts for notifications.
 * 
 */
public class Alerts extends Observable implements RefreshOperationDelegate {

    // The map could be accessed by many threads, so we need to have some form
    // of synchronization
    public ReentrantLock mAlertLock = new ReentrantLock();

    private String mServerAddress;

    // The alerts by alert id
    private Map<Integer, Alert> mAlertsById;

    // The set of alerts that were added on the last update (incremental update)
    private Set<Integer> mAddedAlertIds;

    // The set of alerts that were removed on the last update (incremental
    // update)
    private Set<Integer> mRemovedAlertIds;

    // The list of alerts that were removed on the last update (incremental
    // update)
    private Collection<Alert> mRemovedAlerts;

    // Parallel collection that corresponds to mAlertsById
    private List<Alert> mAlertList;

    // If true, we've already done the first alert update
    private boolean mFirstUpdateComplete;

    // The queue of alert ids waiting to be sent to display a notification
    private AlertNotificationQueue mAlertNotificationQueue;

    public Map<Integer, Alert> getAlertsById() {
	return mAlertsById;
    }

    /**
     * The list is returned live. Iterate it while holding mAlertLock.
     */
    synchronized public List<Alert> getAlertList() {
	return mAlertList;
    }

    public Set<Integer> getAddedAlertIds() {
	return mAddedAlertIds;
    }

    public Set<Integer> getRemovedAlertIds() {
	return mRemovedAlertIds;
    }

    public Collection<Alert> getRemovedAlerts() {
	return mRemovedAlerts;
    }

    public boolean getFirstUpdateComplete() {
	return mFirstUpdateComplete;
    }

    @Override
    public String getServerAddress() {
	return mServerAddress;
    }

    public AlertNotificationQueue getAlertNotificationQueue() {
	return mAlertNotificationQueue;
    }

    /**
     * Constructs the alert collection for a server address.
     * 
     * @param serverAddress
     *            The server address to link the alerts to
     */
    public Alerts(String serverAddress) {

	mServerAddress = serverAddress;

	mAlertsById = new TreeMap<Integer, Alert>();
	mAddedAlertIds = new TreeSet<Integer>();
	mRemovedAlertIds = new TreeSet<Integer>();
	mRemovedAlerts = new ArrayList<Alert>();
	mAlertList = new ArrayList<Alert>();

	mFirstUpdateComplete = false;

	mAlertNotificationQueue = new AlertNotificationQueue();
    }

    @Override
    public List<NameValuePair> getRequestData() {
	List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
	requestData.add(new BasicNameValuePair("action", "get"));
	requestData.add(new BasicNameValuePair("sorted_by", "date"));
	return requestData;
    }

    /**
     * Updates the alerts from the server reply.
     * 
     * @param context
     *            The application's context
     * @param reply
     *            The list of alerts from the server
     * @throws ReplyParseException
     */
    @Override
    public void parseReply(Context context, String reply) throws ReplyParseException {
	// Ids of the alerts present in this reply
	Set<Integer> currentAlertIds = new TreeSet<Integer>();

	clearChanged();
	// New sets are made on every parse, so sets from earlier getter calls keep the previous
	// update's results.
	mAddedAlertIds = new TreeSet<Integer>();
	mRemovedAlertIds = new TreeSet<Integer>();
	mRemovedAlerts = new ArrayList<Alert>();

	mAlertLock.lock();

	try {
	    // Only the exact text "null" counts as an empty reply. Then every known alert is treated
	    // as removed.
	    if (!reply.matches("null")) {
		JSONArray root = new JSONArray(reply);

		// Loop through list of alerts from the server, starting at the
		// end because the alerts are sorted by date (index 0 = most
		// recent)
		for (int i = root.length() - 1; i >= 0; i--) {

		    // Extract the server's alert
		    JSONObject alertDictionary = root.getJSONObject(i);
		    Integer alertId = alertDictionary.getInt("id");
		    Integer locatorId = alertDictionary.getInt("locator_id");

		    // Alerts of types with warnings off are never stored. They come back here as new on
		    // every reply and are skipped again.
		    Alert alert = mAlertsById.get(alertId);

		    // Update the list content
		    if (alert == null) {
			// This is a new alert
			alert = new Alert(alertDictionary, locatorId, mServerAddress);

			// Includes only activated alerts in the alert list
			AlertTypes alertTypes = Model.getInstance().getAlertTypes();
			// The alert's type must already be in the type map, so alert types are parsed before
			// alerts.
			AlertType alertType = alertTypes.getAlertTypesById().get(alert.getAlertTypeId());
			// A skipped alert is not added to currentAlertIds either.
			if (alertType.isWarningActivated()) {

			    setChanged();

			    // Track the additions to the set of alerts
			    mAlertsById.put(alertId, alert);
			    mAddedAlertIds.add(alertId);

			    // mAlertList is sorted by timestamp, most recent
			    // first: skip the alerts more recent than the new one
			    int insertionIndex = 0;
			    // The loop stops at the first alert that is not newer, so a new alert goes before
			    // existing ones with an equal timestamp. For example, with 10:05, 10:00 and 09:50
			    // in the list, a new 10:00 goes in at index 1.
			    while (insertionIndex < mAlertList.size()) {
				if (!mAlertList.get(insertionIndex).getTimestamp()
					.after(alert.getTimestamp())) {
				    break;
				}

				insertionIndex++;
			    }

			    mAlertList.add(insertionIndex, alert);

			    // Only notify unacknowledged alerts once the first
			    // update is done
			    if (mFirstUpdateComplete && !alert.isAcknowledged()) {
				mAlertNotificationQueue.offer(alertId);
			    }

			    currentAlertIds.add(alertId);
			}
		    }
		    // The alert was already there. Just update it
		    else {

			alert.refresh(alertDictionary);

			// Remove notifications of acknowledged alerts
			if (mFirstUpdateComplete && alert.isAcknowledged()) {
			    mAlertNotificationQueue.remove(alertId);
			}

			currentAlertIds.add(alertId);
		    }
		}
	    }

	    // Any alert that isn't a member of this new currently active set of
	    // alerts is considered as removed
	    Iterator<Integer> i = mAlertsById.keySet().iterator();
	    while (i.hasNext()) {
		Integer alertId = i.next();
		// Any stored alert absent from the reply counts as removed, including alerts the server
		// has cleared.
		if (!currentAlertIds.contains(alertId)) {
		    setChanged();

		    mRemovedAlertIds.add(alertId);

		    // Notifications are only queued after the first update
		    if (mFirstUpdateComplete) {
			mAlertNotificationQueue.remove(alertId);
		    }

		}
	    }

	    // Once we looped through mAlertsById, we can safely remove the
	    // cleared alerts
	    i = mRemovedAlertIds.iterator();
	    while (i.hasNext()) {
		Integer alertId = i.next();

		Alert removedAlert = mAlertsById.remove(alertId);
		// Alert does not override equals, so the list entry is matched by identity.
		mAlertList.remove(removedAlert);

		mRemovedAlerts.add(removedAlert);
	    }

	} catch (JSONException e) {
	    throw new ReplyParseException(e);
	} catch (ParseException e) {
	    throw new ReplyParseException(e);
	} finally {
	    mAlertLock.unlock();
	    mAlertLock.lock();

	    try {
		// Observers get the live map, and only if something was added or removed.
		notifyObservers(mAlertsById);
	    } finally {
		mAlertLock.unlock();
	    }

	    // Once this is true, further notifications will be incrementally
	    // tracked
	    if (!mFirstUpdateComplete) {
		// The first update is marked complete even when parsing threw.
		mFirstUpdateComplete = true;
	    }
	}
    }

    // Request creator method for clearing all acknowledged alerts
    private PostOperationDelegate mClearAllDelegate = new PostOperationDelegate() {

	@Override
	public String getServerAddress() {
	    return mServerAddress;
	}

	@Override
	public List<NameValuePair> getRequestData() {

	    List<NameValuePair> requestData = new ArrayList<NameValuePair>();
	    requestData.add(new BasicNameValuePair("action", "remove"));

	    // The request data is built when the operation runs, possibly on another thread. It sends
	    // the alerts acknowledged at that time.
	    mAlertLock.lock();

	    try {
		for (Alert alert : mAlertList) {
		    if (alert.isAcknowledged()) {
			// All acknowledged ids go in one request under the repeated key.
			requestData.add(new BasicNameValuePair("alert[id][]", "" + alert.getAlertId()));
		    }
		}
	    } finally {
		mAlertLock.unlock();
	    }

	    return requestData;
	}
    };

    /**
     * Clears all acknowledged alerts.
     * 
     * @param context
     *            Passed to the operation
     * @param operationDelegate
     *            The operation delegate notified when the operation ends
     * 
     */
    synchronized public void clearAll(Context context, OperationDelegate operationDelegate) {

	boolean atLeastOneAcknowledged = false;

	// Keep the alert list from changing while it is read
	mAlertLock.lock();

	try {
	    // This check only decides whether to send. The ids are collected later by
	    // mClearAllDelegate.
	    for (Alert alert : mAlertList) {

		if (alert.isAcknowledged()) {

		    atLeastOneAcknowledged = true;
		    break;
		}
	    }

	    // If no acknowledged alerts, nothing to do
	    if (atLeastOneAcknowledged) {

		Operation request = OperationCreator.createPostOperation(context,
			mClearAllDelegate, getClass().getSimpleName() + ".clear.post");

		request.setOperationDelegate(operationDelegate);
		request.executeAsynchrone();
	    }
	} finally {
	    // Leave the lock even if an exception is thrown
	    mAlertLock.unlock();
	}
    }

    /**
     * Sets the state to correspond to the default state of this class
     */
    public void resetAll() {
	// Detach the queue's observers
	mAlertNotificationQueue.deleteObservers();

	// Detach the observers of the old alerts
	for (Alert alert : mAlertsById.values()) {
	    alert.deleteObservers();
	}

	// Reset to the class-defined initial state
	mAlertsById = new TreeMap<Integer, Alert>();
	mAddedAlertIds = new TreeSet<Integer>();
	mRemovedAlertIds = new TreeSet<Integer>();
	mRemovedAlerts = new ArrayList<Alert>();
	mAlertList = new ArrayList<Alert>();
	mFirstUpdateComplete = false;
	// A queue obtained earlier from getAlertNotificationQueue is detached and no longer updated.
	mAlertNotificationQueue = new AlertNotificationQueue();
    }
}
