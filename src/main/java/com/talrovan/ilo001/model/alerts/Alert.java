package com.talrovan.ilo001.model.alerts;

import android.content.Context;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.operations.PostOperationDelegate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each {@link Alert} and its associated {@link Observable} has one-to-one
 * relationship.
 * 
 */
public class Alert extends Observable {

	// Status
	private Integer mAlertId;
	private String mName;
	private String mDescription;
	private boolean mAcknowledged;
	private Calendar mTimestamp;
	
	// Alert type
	private Integer mAlertTypeId;
	
	// Locator
	private Integer mLocatorId;
	
	// Auxiliary
	private String mServerAddress;

	/**
	 * Request creator methods for acknowledging and clearing this alert
	 */
	private PostOperationDelegate mAcknowledgeDelegate = new PostOperationDelegate() {

		@Override
		public String getServerAddress() {
			return mServerAddress;
		}

		@Override
		public List<NameValuePair> getRequestData() {
			List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
			requestData.add(new BasicNameValuePair("action", "ack"));
			// The id is read when the request is built, not when the delegate is created. A null
			// id is sent as the text "null".
			requestData.add(new BasicNameValuePair("alert[id][]", String.valueOf(mAlertId)));
			return requestData;
		}
	};

	private PostOperationDelegate mClearDelegate = new PostOperationDelegate() {

		@Override
		public String getServerAddress() {
			return mServerAddress;
		}

		@Override
		public List<NameValuePair> getRequestData() {

			List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
			requestData.add(new BasicNameValuePair("action", "remove"));
			requestData.add(new BasicNameValuePair("alert[id][]", String.valueOf(mAlertId)));
			return requestData;
		}
	};

	/**
	 * Getters
	 */
	public Integer getAlertId() {
		return mAlertId;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public boolean isAcknowledged() {
		return mAcknowledged;
	}

	public Calendar getTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * Returns a string representation of the timestamp
	 * 
	 * @return The timestamp formatted with the user's date time format
	 */
	public String getTimeStampString() {
		// The pattern is read from the preferences on every call, so a changed format applies to
		// the next call. Only the instant of mTimestamp is used.
		SimpleDateFormat format = new SimpleDateFormat(Model.getInstance()
				.getUserPreferences().getDateTimeFormat());
		return format.format(mTimestamp.getTime());
	}

	/**
	 * Returns this {@link Alert}'s parent locator ID
	 * 
	 * @return The locatorId
	 */
	public Integer getLocatorId() {
		return mLocatorId;
	}

	public Integer getAlertTypeId() {
		return mAlertTypeId;
	}

	/**
	 * Builds an Alert from a {@link JSONObject}
	 * 
	 * @param dictionary
	 *            The {@link JSONObject} dictionary from the server
	 * @param locatorId
	 *            This {@link Alert}'s parent's locatorId
	 * @param serverAddress
	 *            The server's address
	 * @throws JSONException
	 * @throws ParseException
	 */
	public Alert(JSONObject dictionary, Integer locatorId, String serverAddress)
			throws JSONException, ParseException {

		mServerAddress = serverAddress;
		
		// Parent's locatorId
		mLocatorId = locatorId;

		// Properties
		mAlertId = dictionary.getInt("id");
		mName = dictionary.getString("name");
		mDescription = dictionary.getString("desc");
		// Any value other than "yes", in any letter case, counts as not acknowledged. A missing
		// key throws JSONException.
		mAcknowledged = "yes".equalsIgnoreCase(dictionary
				.getString("acknowledged"));

		// A timestamp the server date format cannot parse throws ParseException, and no alert is
		// built.
		Date date = Model.getInstance().getServerDateFormat().parse(dictionary.getString("timestamp"));
		// The calendar takes the user's zone and locale. setTime keeps the same instant.
		mTimestamp = Calendar.getInstance(Model.getInstance()
				.getUserPreferences().getTimeZone(), Model.getInstance()
				.getUserPreferences().getLocale());
		mTimestamp.setTime(date);

		// Alert type
		AlertTypes alertTypes = Model.getInstance().getAlertTypes();
		// The type is matched by name, not by id. It is null when no known type has this name, so
		// alert types must be loaded before alerts.
		mAlertTypeId = alertTypes.idForName(mName);
	}

	/**
	 * Updates this {@link Alert} with the latest {@link JSONObject} from the
	 * server. If the acknowledged state has changed, the observers receive a
	 * {@link Boolean} holding the new acknowledged state.
	 * 
	 * @param dictionary
	 *            The JSONObject dictionary from the server
	 * @throws JSONException
	 */
	public void refresh(JSONObject dictionary) throws JSONException {

		boolean acknowledged = "yes".equalsIgnoreCase(dictionary
				.getString("acknowledged"));

		clearChanged();

		// Only the acknowledged flag is refreshed. Name, description and timestamp keep their
		// values from construction.
		if (acknowledged != mAcknowledged) {
			// We've changed
			setChanged();
			mAcknowledged = acknowledged;
		}

		// Observable delivers only when setChanged was called, so observers get the Boolean only
		// when the flag changed.
		notifyObservers(Boolean.valueOf(mAcknowledged));
	}


	/**
	 * Acknowledges this alert.
	 * 
	 * No acknowledgement is sent if this alert has already been acknowledged.
	 * 
	 * @param context
	 *            The context passed to the operation
	 */
	synchronized public void acknowledge(Context context) {

		if (!mAcknowledged) {

			// Create acknowledgment request
			Operation acknowledgeRequest = OperationCreator
					.createPostOperation(context,
							mAcknowledgeDelegate,
							getClass().getSimpleName() + ".acknowledge.post");

			// Specify the success operation handler
			OperationDelegate operationDelegate = new OperationDelegate() {

				// We don't care about a failed operation
				@Override
				public void operationDidFail(Operation operation, Throwable error) {
				}

				// Only a successful operation marks the alert as acknowledged
				@Override
				public void operationDidComplete(Operation operation,
						Boolean success) {
					if (success == true) {
						mAcknowledged = true;
						setChanged();
						// Unlike refresh, no argument is passed, so observers must accept a null
						// argument.
						notifyObservers();
						clearChanged();
					}
				}
			};

			acknowledgeRequest.setOperationDelegate(operationDelegate);
			acknowledgeRequest.executeAsynchrone();
		}
	}

	/**
	 * Clears the alert.
	 * 
	 * No clearing is done if the alert is not acknowledged.
	 * 
	 * @param context
	 *            The context passed to the operation
	 * @param operationDelegate
	 *            The operation delegate notified when the operation ends
	 */
	synchronized public void clear(Context context, OperationDelegate operationDelegate) {

		// When the alert is not acknowledged, no request is made and operationDelegate is never
		// called.
		if (mAcknowledged) {

			// Create clear request
			Operation clearRequest = OperationCreator.createPostOperation(context,
					mClearDelegate, getClass().getSimpleName() + ".clear.post");

			// This method changes no local state. The outcome goes only to the caller's delegate.
			clearRequest.setOperationDelegate(operationDelegate);

			clearRequest.executeAsynchrone();
		}
	}

	/**
	 * Returns the alert's state
	 * 
	 * Mutually exclusive states: acknowledged, active
	 * 
	 * @param context
	 *            The application's context
	 * @return The state of the alert as a string
	 */
	public String getStateString(Context context) {

		if (mAcknowledged) {
			return context.getResources().getString(
					R.string.AlertState_Acknowledged);
		} else {
			return context.getResources().getString(R.string.AlertState_Active);
		}
	}

	@Override
	public String toString() {
		// This needs the Model instance, because the timestamp is formatted with the user's
		// preferences.
		return getTimeStampString() + " - " + getName() + " - " + "Ack = "
				+ mAcknowledged;
	}
}
