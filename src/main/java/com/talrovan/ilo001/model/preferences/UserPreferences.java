/*
 * Holds a user's display preferences fetched from a server. getRequestData supplies the request
 * pairs, parseReply reads the JSON reply and turns the time and date codes into pattern strings,
 * and the getters expose the results. The finally block runs even when parsing throws, so the
 * time, date and combined formats are non-null after any parse attempt.
 */
package com.talrovan.ilo001.model.preferences;

import android.content.Context;
import android.util.Log;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences extends Observable implements RefreshOperationDelegate {

	private String mUnit;
	private String mLanguage;
	private String mTimeFormat;
	private String mDateFormat;
	private String mDateTimeFormat;
	private boolean mUse24hFormat;
	private TimeZone mTimeZone;	
	/**
	 * Set only for the "12" and "24" time codes; any other format leaves the previous value in
	 * place.
	 */
	private Locale mLocale;
	
	public String getUnit() {
		return mUnit;
	}
	
	public String getLanguage() {
		return mLanguage;
	}
	
	public String getTimeFormat() {
		return mTimeFormat;
	}
	
	public String getDateFormat() {
		return mDateFormat;
	}
	
	public String getDateTimeFormat() {
		return mDateTimeFormat;
	}
	
	public boolean doUse24hFormat() {
		return mUse24hFormat;
	}
	
	public TimeZone getTimeZone() {
		return mTimeZone;
	}
	
	public Locale getLocale() {
		return mLocale;
	}
	
	private String mServerAddress;
	
	@Override
	public String getServerAddress() {
		return mServerAddress;
	}
		
	public UserPreferences(String serverAddress) {
		this.mServerAddress = serverAddress;
	}
	
	@Override
	public List<NameValuePair> getRequestData() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("action", "get"));
		nameValuePairs.add(new BasicNameValuePair("desc", "user preferences"));
		return nameValuePairs;
	}
	
	@Override
	public void parseReply(Context context, String replyFromServer) throws ReplyParseException {
		Log.v(getClass().getSimpleName(),"response string = " + replyFromServer);
		if (replyFromServer.isEmpty()) {
			// Parsing still goes on after this, and JSONObject then throws on the empty string, so
			// the caller also gets a ReplyParseException.
			Model.getInstance().getLogin().setIsLoggedIn(false);
		}
		JSONObject jObject;
		try {
			jObject = new JSONObject(replyFromServer);
			mUnit = jObject.getString("unit");
			mLanguage = jObject.getString("language");
			mTimeFormat = jObject.getString("time_format");
			mDateFormat = jObject.getString("date_format");
		} catch (JSONException e) {
			// Only unit and language are cleared here; the time and date fields keep what an
			// earlier parse left, and the finally block still normalizes them.
			mUnit = "";
			mLanguage ="";
			throw new ReplyParseException(e);
		} finally {
			
			// Dealing with corner cases in time format.
			if (mTimeFormat == null || "".equals(mTimeFormat)) {
				// set the most entropic time format by default
				mTimeFormat = "HH:mm:ss";
				mUse24hFormat = true;
			}
			else if ("12".equals(mTimeFormat)) {
				mTimeFormat = "h:mm a";
				mUse24hFormat = false;
				mLocale = Locale.US;
			}
			else if ("24".equals(mTimeFormat)) {
				mTimeFormat = "HH:mm";
				mUse24hFormat = true;
				if ("french".equals(mLanguage)) {
					mLocale = Locale.CANADA_FRENCH;
				}
				else {
					mLocale = Locale.CANADA;
				}
			}
			else {
				// an am/pm marker means a 12 hour format
				if (mTimeFormat.contains("a")) {
					// Any other value is taken as a pattern already: "hh:mm a" holds 'a' and
					// counts as 12-hour, while "HH:mm" counts as 24-hour.
					mUse24hFormat = false;
				}
				else {
					mUse24hFormat = true;
				}
			}
			if (mDateFormat == null || "".equals(mDateFormat)) {
				mDateFormat = "yyyy-MM-dd";
			}
			else {
				// For example, "YYYY-MM-DD" becomes "yyyy-MM-dd"; the M is left unchanged.
				mDateFormat = mDateFormat.replace('D', 'd');
				mDateFormat = mDateFormat.replace('Y', 'y');
			}
			// With both defaults this gives "yyyy-MM-dd - HH:mm:ss".
			mDateTimeFormat = mDateFormat + " - " + mTimeFormat;
			
			// The time zone comes from the device on each parse, not from the reply.
			mTimeZone = TimeZone.getDefault();
		}


	}
	
	/**
	 * mUse24hFormat and mServerAddress keep their values.
	 */
	public void resetAll() {
		mUnit = null;
		mLanguage = null;
		mTimeFormat = null;
		mDateFormat = null;
		mDateTimeFormat = null;
		mTimeZone = null;
		mLocale = null;
	}

}
