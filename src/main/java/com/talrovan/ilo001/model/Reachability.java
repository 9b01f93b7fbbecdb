/*
 * Tracks whether the device has a connected wifi or mobile network, keeps the last known result
 * and tells a listener only when that result flips. updateConnectionStatus queries the
 * ConnectivityManager of the current context on each call, and setOwner can swap the context and
 * listener later. ReachabilityUpdate polls by reposting itself on an Android Handler every
 * refresh-rate milliseconds while active, checking the Model's shared Reachability.
 */
package com.talrovan.ilo001.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public class Reachability
{
	private boolean mConnectionStatus;
	
	private OnReachabilityChangeListener mOnReachabilityChangeListener;
	private Context mContext;
	
	/**
	 * initialStatus is the assumed starting state, so the first update notifies only if reality
	 * differs from it. A null context throws here; a null listener is allowed.
	 */
	public Reachability(Context context, OnReachabilityChangeListener listener, boolean initialStatus)
	{
		if (context == null)
		{
			throw new NullPointerException();
		}
		
		mContext = context;
				
		mOnReachabilityChangeListener = listener;
		
		mConnectionStatus = initialStatus;
	}
	
	/**
	 * Replaces the context and listener without touching the cached status, so no callback fires
	 * for the switch itself.
	 */
	public synchronized void setOwner(Context context, OnReachabilityChangeListener listener)
	{
		if (context == null)
		{
			throw new NullPointerException();
		}
		
		mContext = context;
				
		mOnReachabilityChangeListener = listener;
	}
	
	public synchronized boolean updateConnectionStatus()
	{
		// Gets the current network info for both mobile and wifi.
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// We consider that we are connected if one of both is connected; a device may lack either.
		if ((wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected()))
		{
			// Example: cached false, then wifi connects; the status becomes true and the listener
			// gets true once. Later calls with wifi still up fire no callback.
			if (!mConnectionStatus)
			{
				mConnectionStatus = true;
				if (mOnReachabilityChangeListener != null) {
					mOnReachabilityChangeListener.onReachabilityChange(true);
				}
			}
		}
		else
		{
			if (mConnectionStatus)
			{
				mConnectionStatus = false;
				if (mOnReachabilityChangeListener != null) {
					mOnReachabilityChangeListener.onReachabilityChange(false);
				}
			}
		}

		return(mConnectionStatus);
	}
	
	public static class ReachabilityUpdate implements Runnable {

		private boolean mActive;
		/**
		 * Delay in milliseconds between checks, 2000 by default.
		 */
		private int mRefreshRate = 2000;
		
		public synchronized void setActive(boolean active) {
			mActive = active;
		}

		public synchronized void setRefreshRate(int mRefreshRate) {
			this.mRefreshRate = mRefreshRate;
		}

		@Override
		public void run() {

			synchronized (this) {
				// setActive(false) ends the chain at the next run. new Handler() binds to the
				// calling thread's looper, so run must first execute on a looper thread, and the
				// Model's Reachability must already be set.
				if (mActive) {
					new Handler().postDelayed(this, mRefreshRate);
					Model.getInstance().getReachability().updateConnectionStatus();
				}
			}
		}

	}
}
