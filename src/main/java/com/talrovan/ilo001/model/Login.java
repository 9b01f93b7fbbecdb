/*
 * Keeps the account credentials and logged-in flag, and acts as the refresh-operation delegate for
 * the account address given at construction. login stores the credentials and delegate, then
 * starts a combined login-and-refresh operation in the background. getRequestData builds the
 * action, username and password parameters from the stored fields. parseReply accepts only an
 * empty reply as success, setting the flag and telling the login delegate.
 */
package com.talrovan.ilo001.model;

import android.content.Context;

import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Login implements RefreshOperationDelegate
{
	// Members.
	///////////
	private String mUsername;
	private String mPassword;
	
	/**
	 * Starts false and becomes true only when an empty reply is parsed, or through setIsLoggedIn;
	 * resetAll clears it.
	 */
	private boolean mLoggedIn;
	
	/**
	 * Set by login and may be null, in which case a successful login is not reported to anyone.
	 */
	LoginDelegate mLoginDelegate;
	
	private String mServerAddress;
	
	// Properties.
	//////////////
	public String getUsername()
	{
		return mUsername;
	}
	
	public String getPassword()
	{
		return mPassword;
	}
	
	public boolean isLoggedIn()
	{
		return mLoggedIn;
	}
	
	public void setIsLoggedIn(boolean value)
	{
		mLoggedIn = value;
	}

	@Override
	public String getServerAddress()
	{
		return mServerAddress;
	}
	
	// Init and related functions.
	//////////////////////////////
	public Login(String serverAddress)
	{
		super();
		mServerAddress = serverAddress;
		mLoggedIn = false;
	}

	// Business functions.
	//////////////////////
	public void login(Context context, String username, String password, LoginDelegate loginDelegate, OperationDelegate refreshDelegate)
	{
		// getRequestData reads these fields, so they are stored before the operation is started.
		mUsername = username;
		mPassword = password;
		
		mLoginDelegate = loginDelegate;
		
		Operation loginAndRefreshAllOperation = OperationCreator.createLoginAndRefreshAllOperation(context);
		loginAndRefreshAllOperation.setOperationDelegate(refreshDelegate);
		loginAndRefreshAllOperation.executeAsynchrone();
	}
	
	@Override
	public List<NameValuePair> getRequestData()
	{
		// The capacity of 3 matches the three pairs added below.
		List<NameValuePair> requestData = new ArrayList<NameValuePair>(3);
		
		requestData.add(new BasicNameValuePair("action", "login"));
		requestData.add(new BasicNameValuePair("username", mUsername));
		requestData.add(new BasicNameValuePair("password", mPassword));
		
		return requestData;
    }
    
	public void parseServerReply(String serverReply) throws ReplyParseException
    {
    	// An empty reply means the login succeeded.
    	
		if (!"".equals(serverReply))
		{
			// Any non-empty reply counts as failure and is thrown with the reply text, leaving
			// mLoggedIn and the delegate untouched. A null reply also lands here, because
			// "".equals(null) is false.
			throw(new ReplyParseException(serverReply));
		}
		else
		{
			mLoggedIn = true;
	    	
			if (mLoginDelegate != null)
			{
				// The delegate is only ever called with true; failures reach the caller as the
				// exception instead.
				mLoginDelegate.didLogIn(true);
			}
		}
    }
    
	@Override
	public void parseReply(Context context, String serverReply) throws ReplyParseException
	{
		parseServerReply(serverReply);
	}

	// Others.
	//////////
	public void resetAll()
	{
		// The delegate and server address are kept, so a later login can reuse this object.
		mUsername = null;
		mPassword = null;
		mLoggedIn = false;
	}
	
	// Definitions needed for a delegate.
	/////////////////////////////////////
	public interface LoginDelegate
	{
		void didLogIn(boolean success);
	}
	
}
