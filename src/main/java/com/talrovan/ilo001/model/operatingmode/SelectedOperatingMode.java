/*
 * Tracks which operating mode is active for one locator. To read it, getRequestData asks for the
 * current operating mode id of mLocatorId, and parseReply expects the reply body to be just that
 * number. To write it, setOperatingModeId stores the new id locally and then runs an asynchronous
 * post whose delegate sends the locator id and the stored mode id with action "set". Both paths
 * share mOperatingModeId, so the stored value can show the requested mode before the server has
 * confirmed it.
 */
package com.talrovan.ilo001.model.operatingmode;

import android.content.Context;

import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.PostOperationDelegate;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SelectedOperatingMode extends Observable implements
		RefreshOperationDelegate {

	private String mServerAddress;
	private Integer mLocatorId;
	private Integer mOperatingModeId;

	public Integer getLocatorId() {
		return mLocatorId;
	}

	public Integer getOperatingModeId() {
		return mOperatingModeId;
	}

	public void setOperatingModeId(Context context, Integer operatingModeId) {
		// The field is assigned before the post is created because the delegate's getRequestData
		// reads mOperatingModeId when it builds the request; no observers are notified here.
		mOperatingModeId = operatingModeId;

		// The last argument is a label built from the class name, giving
		// "SelectedOperatingMode.setOperatingModeId.post".
		Operation op = OperationCreator.createPostOperation(context,
				setOperatingModeIdDelegate, getClass().getSimpleName()
						+ ".setOperatingModeId.post");
		op.executeAsynchrone();
	}

	public SelectedOperatingMode(Integer locatorId, String serverAddress) {
		mServerAddress = serverAddress;
		mLocatorId = locatorId;
	}

	@Override
	public String getServerAddress() {
		return mServerAddress;
	}

	@Override
	public List<NameValuePair> getRequestData() {
		List<NameValuePair> requestData = new ArrayList<NameValuePair>(3);
		requestData.add(new BasicNameValuePair("action", "get"));
		requestData.add(new BasicNameValuePair("desc",
				"current operating mode id"));
		requestData.add(new BasicNameValuePair("locator_id", mLocatorId
				.toString()));

		return requestData;
	}

	@Override
	public void parseReply(Context context, String reply)
			throws ReplyParseException {

		clearChanged();
		try {
			Integer newOperatingModeId;

			// Integer.valueOf needs the whole reply to be a decimal integer such as "3";
			// whitespace or JSON around it throws NumberFormatException, which the catch below
			// wraps.
			newOperatingModeId = Integer.valueOf(reply);

			// The first value received always counts as a change; after that only a different id
			// does, so a stored 2 and a reply of "2" leave the flag clear and the notification
			// that follows does nothing.
			if (mOperatingModeId == null) {
				setChanged();
				mOperatingModeId = newOperatingModeId;

			} else if (!mOperatingModeId.equals(newOperatingModeId)) {
				setChanged();
				mOperatingModeId = newOperatingModeId;
			}

			// Notification
			notifyObservers(mOperatingModeId);
		} catch (Exception e) {// Catch all exceptions
			// Every exception, including a number format error, reaches callers as a
			// ReplyParseException, and no notification is sent.
			throw new ReplyParseException(e);
		}
	}

	// Post
	private final PostOperationDelegate setOperatingModeIdDelegate = new PostOperationDelegate() {

		@Override
		public String getServerAddress() {
			return mServerAddress;
		}

		@Override
		public List<NameValuePair> getRequestData() {
			// Runs when the post builds its request, so it sends whatever id setOperatingModeId
			// stored last.
			List<NameValuePair> requestData = new ArrayList<NameValuePair>(4);
			requestData.add(new BasicNameValuePair("action", "set"));
			requestData.add(new BasicNameValuePair("desc", "operating mode"));
			requestData.add(new BasicNameValuePair("locator_id", mLocatorId
					.toString()));
			requestData.add(new BasicNameValuePair("opmode_id",
					mOperatingModeId.toString()));

			return requestData;
		}
	};
}
