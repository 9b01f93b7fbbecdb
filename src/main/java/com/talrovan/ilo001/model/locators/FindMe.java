/*
 * Tracks one server-side request for a locator's current position: start posts a notification
 * request, then refresh polls a status request every FIND_ME_POLL_RATE_MS. Polling stops when the
 * reply is "1", a request reports a false result or fails, or FIND_ME_TIMEOUT_MS has passed since
 * start. Observers get the Context as the notify argument and read isInProgress and isUpToDate.
 * The matching has...Changed flag is true only while notifyObservers runs, so observers can tell
 * which property moved. start must run before refresh, because it creates the Handler that the
 * poll callbacks post to and sets the start time the timeout is measured from.
 */
package com.talrovan.ilo001.model.locators;

import android.content.Context;
import android.os.Handler;

import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.operations.PostOperationDelegate;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindMe extends Observable
{
	/**
	 * True from start until a "1" reply, a false result, a failed refresh request or the timeout.
	 */
	private boolean mInProgress = false;
	private boolean mInProgressChanged = false;
	private boolean mUpToDate = false;
	private boolean mUpToDateChanged = false;
	private long mStartTimeMS;
	public static final long FIND_ME_TIMEOUT_MS = 30 * 1000; // 30 seconds
	public static final long FIND_ME_POLL_RATE_MS = 10 * 1000; // 10 seconds
	
	private Handler mHandler;
	
	public boolean isInProgress()
	{
		return mInProgress;
	}
	
	/**
	 * True only during a notification that altered mInProgress; every path resets it right after
	 * notifyObservers returns.
	 */
	public boolean hasInProgressChanged()
	{
		return mInProgressChanged;
	}
	
	public boolean isUpToDate()
	{
		return mUpToDate;
	}
	
	/**
	 * Marks the object changed whether or not the value differs, so observers are notified on
	 * every call; mUpToDateChanged is true only for that one notification.
	 */
	public void setUpToDate(Context context, boolean upToDate)
	{
		setChanged();
		mUpToDateChanged = true;
		
		mUpToDate = upToDate;
		
		notifyObservers(context);
		
		mUpToDateChanged = false;
	}
	
	public boolean hasUpToDateChanged()
	{
		return mUpToDateChanged;
	}
	
	public Integer getLocatorId()
	{
		return mLocatorId;
	}
	
	public String getServerAddress()
	{
		return mServerAddress;
	}
	
	/**
	 * Builds the start request from the current locator id each time the operation asks for its
	 * data.
	 */
	private final PostOperationDelegate mFindMeStartDelegate = new PostOperationDelegate()
	{
		public String getServerAddress()
		{
			return mServerAddress;
		}
		
		public List<NameValuePair> getRequestData()
		{
			List<NameValuePair> vData = new ArrayList<NameValuePair>(4);
			
			vData.add(new BasicNameValuePair("action", "notification"));
			vData.add(new BasicNameValuePair("desc", "current position required"));
			vData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
			
			return vData;
		}
	};
	
	public synchronized void start(final Context context)
	{
		if (mHandler == null)
		{
			// Created lazily on the first start; the no-argument Handler binds to the calling
			// thread's Looper, so start needs a thread with a Looper, and the delayed refresh
			// calls run on that thread.
			mHandler = new Handler();
		}
		
		setChanged();
		mInProgressChanged = true;
		mUpToDateChanged = true;
		
		mInProgress = true;
		mUpToDate = false;
		// Timeout origin for refresh; calling start again restarts the 30 s window.
		mStartTimeMS = System.currentTimeMillis();
		
		notifyObservers(context);
		
		clearChanged();
		mInProgressChanged = false;
		mUpToDateChanged = false;
		
		Operation post = OperationCreator.createPostOperation(context, mFindMeStartDelegate, FindMe.this.getClass().getSimpleName() + ".start.post");
		post.setOperationDelegate(new OperationDelegate()
		{
			public void operationDidComplete(Operation operation, Boolean result)
			{
				// On success the first poll is scheduled one poll interval later; on a false
				// result the search ends without marking the position up to date.
				if (result)
				{
					mHandler.postDelayed(new Runnable()
					{
						public void run()
						{
							refresh(context);
						}
					}, FIND_ME_POLL_RATE_MS);
				}
				else // error
				{
					synchronized (FindMe.this)
					{
						FindMe.this.setChanged();
						mInProgressChanged = true;

						mInProgress = false;
						
						FindMe.this.notifyObservers(context);
						
						mInProgressChanged = false;
					}
				}
			}

			@Override
			public void operationDidFail(Operation operation, Throwable e)
			{
				
			}
		});
		
		post.executeAsynchrone();
	}
	
	private final RefreshOperationDelegate mFindMeRefreshDelegate = new RefreshOperationDelegate()
	{
		public String getServerAddress()
		{
			return mServerAddress;
		}
		
		public List<NameValuePair> getRequestData()
		{
			List<NameValuePair> vData = new ArrayList<NameValuePair>(4);
			
			vData.add(new BasicNameValuePair("action", "get"));
			vData.add(new BasicNameValuePair("desc", "position request status"));
			vData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
			
			return vData;
		}

		// A reply of exactly "1" ends the search and marks the position up to date; any other
		// reply, including null, only clears mRefreshInProgress so the next poll may send again.
		public void parseReply(Context context, String data) throws ReplyParseException
		{
			synchronized (FindMe.this)
			{
				mRefreshInProgress = false;

				if ("1".equals(data))
				{
					setChanged();
					mInProgressChanged = true;
					mUpToDateChanged = true;
					
					mInProgress = false;
					mUpToDate = true;
					
					notifyObservers(context);
					
					mInProgressChanged = false;
					mUpToDateChanged = false;
				}
			}
		}
	};
	
	private boolean mRefreshInProgress = false;
	
	/**
	 * Ends the search once the timeout has passed; otherwise it may send one status request, which
	 * reschedules this method on a true result. Example: started at t=0 with instant replies, it
	 * runs at 10 s and 20 s and sends each time; the run at 30 s sees 30000 − 0 ≥ 30000 and ends
	 * the search without touching mUpToDate.
	 */
	public synchronized void refresh(final Context context)
	{
		final long currentTimeMS = System.currentTimeMillis();
		
		if (currentTimeMS - mStartTimeMS >= FIND_ME_TIMEOUT_MS)
		{
			setChanged();
			
			mInProgress = false;
			mInProgressChanged = true;
			
			notifyObservers(context);
			
			mInProgressChanged = false;
		}
		else // continue refreshing
		{
			// Sends nothing once the search has ended or while an earlier status request is still
			// unparsed, so at most one status request is pending at a time.
			if (mInProgress && !mRefreshInProgress)
			{
				Operation refresh = OperationCreator.createRefreshOperation(context, mFindMeRefreshDelegate, FindMe.this.getClass().getSimpleName() + ".refresh.refresh");
				refresh.setOperationDelegate(new OperationDelegate()
				{
					public void operationDidComplete(Operation operation, Boolean result)
					{
						if (result)
						{
							mHandler.postDelayed(new Runnable()
							{
								public void run()
								{
									refresh(context);
								}
							}, FIND_ME_POLL_RATE_MS);
						}
						else // error
						{
							synchronized (FindMe.this)
							{
								FindMe.this.setChanged();
								
								mRefreshInProgress = false;
								mInProgress = false;
								mInProgressChanged = true;

								FindMe.this.notifyObservers(context);
								
								mInProgressChanged = false;
							}
						}
					}

					@Override
					public void operationDidFail(Operation operation, Throwable e)
					{
						synchronized (FindMe.this)
						{
							FindMe.this.setChanged();
							
							mInProgress = false;
							mInProgressChanged = true;

							FindMe.this.notifyObservers(context);
							
							mInProgressChanged = false;
						}
					}
				});

				// Set before execution so an overlapping refresh call sees the pending request;
				// parseReply or the false-result branch clears it.
				mRefreshInProgress = true;
				refresh.executeAsynchrone();
			}
		}
	}
	
	private Integer mLocatorId;
	private String mServerAddress;
	
	public FindMe(Integer locatorId, String serverAddress)
	{
		mLocatorId = locatorId;
		mServerAddress = serverAddress;
	}
}
