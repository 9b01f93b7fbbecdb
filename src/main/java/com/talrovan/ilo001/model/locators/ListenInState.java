/*
 * Holds a locator's listen-in mode and sends local changes to the server with a set request. As
 * its own refresh delegate, it also builds the get request and merges the reply into the local
 * flag. Observers receive the new Boolean, and only when a reply actually changed the flag.
 */
package com.talrovan.ilo001.model.locators;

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

public class ListenInState extends Observable implements RefreshOperationDelegate
{
	private boolean mListenInModeEnabled;
	
	public boolean isListenInModeEnabled()
	{
		return mListenInModeEnabled;
	}
	
	/**
	 * Updates the local flag before posting, because the post delegate reads mListenInModeEnabled
	 * to choose the state parameter; observers are not notified from here.
	 */
	public void setListenInModeEnabled(Context context, boolean listenInModeEnabled)
	{
		mListenInModeEnabled = listenInModeEnabled;
		
		Operation post = OperationCreator.createPostOperation(context, setListenInModeEnabledDelegate, ListenInState.this.getClass().getSimpleName() + ".setListenInModeEnabled.post");
		
		// TODO how to catch errors here?
		
		post.executeAsynchrone();
	}
	
	private String mServerAddress;
	private Integer mLocatorId;
	
	public Integer getLocatorId()
	{
		return mLocatorId;
	}
	
	public String getServerAddress()
	{
		return mServerAddress;
	}
	
	/**
	 * Fixed get request for the listen-in state, keyed by the locator id.
	 */
	public List<NameValuePair> getRequestData()
	{
		List<NameValuePair> vData = new ArrayList<NameValuePair>(3);
		
		vData.add(new BasicNameValuePair("action", "get"));
		vData.add(new BasicNameValuePair("desc", "listen in state"));
		vData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
		
		return vData;
	}

	/**
	 * Only the exact strings "enabled" or "disabled", and only when they differ from the local
	 * flag, change it. For example, with the local flag true and a reply of "enabled", nothing is
	 * marked changed, so notifyObservers sends nothing.
	 */
	public void parseReply(Context context, String data) throws ReplyParseException
	{
		if (mListenInModeEnabled && "disabled".equals(data))
		{
			setChanged();
			mListenInModeEnabled = false;
		}
		else if (!mListenInModeEnabled && "enabled".equals(data))
		{
			setChanged();
			mListenInModeEnabled = true;
		}
		
		// TODO need to throw?
		
		notifyObservers(mListenInModeEnabled);
	}
	
	private final PostOperationDelegate setListenInModeEnabledDelegate = new PostOperationDelegate()
	{
		public String getServerAddress()
		{
			return mServerAddress;
		}
		
		public List<NameValuePair> getRequestData()
		{
			List<NameValuePair> vData = new ArrayList<NameValuePair>(4);
			
			vData.add(new BasicNameValuePair("action", "set"));
			vData.add(new BasicNameValuePair("desc", "listen in state"));
			vData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
			// The state parameter mirrors the field at the moment the request data is built, not
			// when setListenInModeEnabled was called.
			if (mListenInModeEnabled)
			{
				vData.add(new BasicNameValuePair("state", "enabled"));
			}
			else
			{
				vData.add(new BasicNameValuePair("state", "disabled"));
			}
			
			return vData;
		}
	};

	public ListenInState(Integer locatorId, String serverAddress)
	{
		mServerAddress = serverAddress;
		mLocatorId = locatorId;
	}
}
