/*
 * Holds one locator's over-speed threshold, reading it from the server and writing it back. A
 * refresh operation uses getRequestData and parseReply to fetch the value. The value is rounded to
 * a step that depends on the user's unit preference before observers receive it.
 * setOverSpeedThreshold stores a new value locally and posts it through the inner delegate, which
 * reads the stored field when it builds the request.
 */
package com.talrovan.ilo001.model.locators;

import android.content.Context;

import com.talrovan.ilo001.model.Model;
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

public class OverSpeedThreshold extends Observable implements RefreshOperationDelegate {

	private String mServerAddress;
	private Integer mLocatorId;
	
	private Integer mOverSpeedThreshold;
	public Integer getLocatorId() {
		return mLocatorId;
	}

	public Integer getOverSpeedThreshold() {
		return mOverSpeedThreshold;
	}

	/**
	 * The field is assigned before the post starts because the delegate's request body reads
	 * mOverSpeedThreshold; the value must be non-null for that request to be built.
	 */
	public void setOverSpeedThreshold(Context context, Integer overSpeedThreshold) {
		this.mOverSpeedThreshold = overSpeedThreshold;
		// FIXME: execute synchrone or asynchrone ?
		Operation op = OperationCreator.createPostOperation(context, setOverSpeedThresholdDelegate, getClass().getSimpleName() + ".setOverSpeedThreshold.post");
		op.executeAsynchrone();
	}

	public OverSpeedThreshold(Integer locatorId, String serverAddress) {
		super();
		this.mServerAddress = serverAddress;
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
		requestData.add(new BasicNameValuePair("desc", "over speed threshold"));
		requestData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
		return requestData;
	}

	@Override
	public void parseReply(Context context, String reply) throws ReplyParseException {
		try {
			// The reply must be a bare integer; anything else, including null, surfaces as
			// ReplyParseException through the catch below.
			Integer newOverSpeedThreshold = Integer.valueOf(reply);
			if(mOverSpeedThreshold == null || !(mOverSpeedThreshold.equals(newOverSpeedThreshold))) {
				setChanged();
				Double d = Double.valueOf(newOverSpeedThreshold);
				// Rounds to the nearest multiple of 16 for imperial units and to the nearest
				// multiple of 10 otherwise. A reply of 73 becomes 80 in imperial (73/16 = 4.56,
				// rounded to 5, times 16) and 70 otherwise (7.3 rounded to 7, times 10).
				if ("imperial".equals(Model.getInstance().getUserPreferences().getUnit())) {
					d = Double.valueOf(Math.round((d / 16.0)) * 16.0);
					mOverSpeedThreshold = d.intValue();
				} else {
					d = Double.valueOf(Math.round((d / 10.0)) * 10.0);
					mOverSpeedThreshold = d.intValue();
				}
			}
			// Observers are notified only when the reply differed from the stored value, since the
			// changed flag is set only in that branch.
			notifyObservers(mOverSpeedThreshold);
		} catch (Exception e) {
			throw new ReplyParseException(e);
		}
	}

	/**
	 * Builds the set request with the same locator id and the current threshold as speed, and
	 * sends it to the same server address as the fetch.
	 */
	private final PostOperationDelegate setOverSpeedThresholdDelegate = new PostOperationDelegate() {

		@Override
		public String getServerAddress() {
			return mServerAddress;
		}

		@Override
		public List<NameValuePair> getRequestData() {
			List<NameValuePair> requestData = new ArrayList<NameValuePair>(4);
			requestData.add(new BasicNameValuePair("action", "set"));
			requestData.add(new BasicNameValuePair("desc", "over speed threshold"));
			requestData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
			requestData.add(new BasicNameValuePair("speed", mOverSpeedThreshold.toString()));
			return requestData;
		}
	};

}
