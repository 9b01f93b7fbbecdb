/*
 * Keeps the set of locators keyed by id, builds it one by one or from a server JSON reply, and
 * runs a find-all across every active locator. Locators are created in createOrGetLocator or
 * parseReply; each new one takes an image package from the shared pool, and this object registers
 * as an observer of its FindMe. startFindAll stops automatic refresh and starts each active
 * FindMe. update then recounts pending and up-to-date FindMes as they report, and when none is
 * pending a current-positions refresh runs; its completion calls findAllCompletion, which ends the
 * run and restarts automatic refresh.
 */
package com.talrovan.ilo001.model.locators;

import android.content.Context;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Locators extends Observable implements RefreshOperationDelegate, Observer {

	/**
	 * A TreeMap, so every loop over locators visits them in ascending id order.
	 */
	private Map<Integer, Locator> mLocatorsById;
	
	private LocatorImageAndColorPool mPool;

	private String mServerAddress;
	private String mAlertServerAddress;
	private String mContactServerAddress;

	/**
	 * State of a find-all run, which observers read through the getters above.
	 */
	private boolean mFindAllInProgress;
	private int mFindAllWaitingLocatorCount;
	private int mFindAllUpToDateCount;
	/**
	 * Each of these flags is set true just before a notifyObservers call and reset right after it.
	 * An observer that reads one during its callback learns which value moved; outside a callback
	 * all three read false.
	 */
	private boolean mFindAllInProgressChanged;
	private boolean mFindAllWaitingLocatorCountChanged;
	private boolean mFindAllUpToDateCountChanged;
	
	public Map<Integer, Locator> getLocatorsById() {
		return mLocatorsById;
	}

	public String getAlertServerAddress() {
		return mAlertServerAddress;
	}

	public String getContactServerAddress() {
		return mContactServerAddress;
	}

	@Override
	public String getServerAddress() {
		return mServerAddress;
	}

	public boolean isFindAllInProgress() {
		return mFindAllInProgress;
	}

	public int getFindAllWaitingLocatorCount() {
		return mFindAllWaitingLocatorCount;
	}
	
	public int getFindAllUpToDateCount() {
		return mFindAllUpToDateCount;
	}
	
	public boolean hasFindAllInProgressChanged() {
		return mFindAllInProgressChanged;
	}

	public boolean hasFindAllWaitingLocatorCountChanged() {
		return mFindAllWaitingLocatorCountChanged;
	}

	public boolean hasFindAllUpToDateCountChanged() {
		return mFindAllUpToDateCountChanged;
	}

	public Locators(String locatorServerAdress, String alertServerAddress, String contactServerAddress) {
		super();
		this.mServerAddress = locatorServerAdress;
		this.mLocatorsById = new TreeMap<Integer, Locator>();
		this.mPool = new LocatorImageAndColorPool();
		this.mAlertServerAddress = alertServerAddress;
		this.mContactServerAddress = contactServerAddress;
		this.mFindAllInProgress = false;
		this.mFindAllWaitingLocatorCount = 0;
		this.mFindAllUpToDateCount = 0;
		this.mFindAllInProgressChanged = false;
		this.mFindAllWaitingLocatorCountChanged = false;
		this.mFindAllUpToDateCountChanged = false;
	}

	/**
	 * Request body for the locator list fetch is a single action=get pair; parseReply handles the
	 * reply.
	 */
	@Override
	public List<NameValuePair> getRequestData() {
		List<NameValuePair> requestData = new ArrayList<NameValuePair>(1);
		requestData.add(new BasicNameValuePair("action", "get"));
		return requestData;
	}	

	public boolean locatorExists(Integer locatorId) {
		return mLocatorsById.containsKey(locatorId);
	}
	
	/**
	 * Returns the locator for the id and creates it with the given name and active state if it is
	 * absent. Observers are notified, with the locator, only when it was created, because the
	 * changed flag is cleared first and set only on the create path. An existing locator keeps its
	 * own name and active state.
	 */
	public Locator createOrGetLocator(Integer locatorId, String name, boolean active) {
		clearChanged();
		Locator locator = mLocatorsById.get(locatorId);
		if (locator == null) {
			setChanged();
			locator = new Locator(name, locatorId, mPool.takeImagePackage(), mServerAddress, mAlertServerAddress, mContactServerAddress);
			locator.setActive(active);
			mLocatorsById.put(locatorId, locator);
			locator.getFindMe().addObserver(this);
		}
		notifyObservers(locator);
		return locator;
	}

	@Override
	public void parseReply(Context context, String reply) throws ReplyParseException {
		clearChanged();
		try {
			JSONArray root = new JSONArray(reply);
			for (int i = 0; i < root.length(); ++i) {
				JSONObject locatorDictionary = root.getJSONObject(i);
				// A missing or non-integer id raises JSONException, which is rewrapped below as
				// ReplyParseException.
				Integer locatorId = locatorDictionary.getInt("id");
				Locator locator = mLocatorsById.get(locatorId);
				if (locator != null) {
					locator.refresh(locatorDictionary);
				} else {
					setChanged();
					locator = new Locator(locatorDictionary, mPool.takeImagePackage(), mServerAddress, mAlertServerAddress, mContactServerAddress);
					locator.setActive(true);
					mLocatorsById.put(locatorId, locator);
					// FIXME: execute synchrone or asynchrone ?
					Operation refreshOp = OperationCreator.createRefreshLocatorWithCompleteOperation(context, locator);
					refreshOp.executeSynchrone();
					if (refreshOp.getExecutionError() != null) {
						// Throwing here stops the loop. The locator stays in the map, so this class
						// still watches its FindMe.
						locator.getFindMe().addObserver(this);
						throw new ReplyParseException(refreshOp.getExecutionError());
					} else {
						locator.getFindMe().addObserver(this);
					}
				}
			}
		} catch (JSONException e) {
			throw new ReplyParseException(e);
		} finally {
			notifyObservers(mLocatorsById);
		}
	}

	/**
	 * Marks only the locator with this id as active and every other one inactive; if no key
	 * matches, all of them end up inactive. The id must be non-null because equals is called on
	 * it.
	 */
	public void setSingleActiveLocator(Integer activeLocatorId) {
		for (Integer locatorId : mLocatorsById.keySet()) {
			Locator locator = mLocatorsById.get(locatorId);
			if (activeLocatorId.equals(locatorId)) {
				locator.setActive(true);
			} else {
				locator.setActive(false);
			}
		}
	}

	/**
	 * Does nothing while a run is already in progress. Example: with three locators, two of them
	 * active, observers first see in-progress true and a waiting count of 2, then both active
	 * FindMes start and update takes over. With no active locator, the positions refresh runs at
	 * once and its delegate ends the run.
	 */
	public void startFindAll(Context context) {
		if (!mFindAllInProgress) {
			Model.getInstance().stopAutomaticRefresh();
			setChanged();
			mFindAllInProgressChanged = true;
			mFindAllWaitingLocatorCountChanged = true;
			mFindAllInProgress = true;
			mFindAllWaitingLocatorCount = 0;
			for (Locator locator : mLocatorsById.values()) {
				if (locator.isActive()) {
					++mFindAllWaitingLocatorCount;
				}
			}
			notifyObservers(context);
			mFindAllInProgressChanged = false;
			mFindAllWaitingLocatorCountChanged = false;
			if (mFindAllWaitingLocatorCount > 0) {
				for (Locator locator : mLocatorsById.values()) {
					if (locator.isActive()) {
						locator.getFindMe().start(context);
					}
				}
			} else {
				// FIXME: execute synchrone or asynchrone ?
				Operation op = OperationCreator.createCurrentPositionsRefreshOperation(context, getClass().getSimpleName());
				// When the positions refresh completes, the run is ended through
				// findAllCompletion, using the operation's own context.
				op.setOperationDelegate(new OperationDelegate() {
					
					@Override
					public void operationDidFail(Operation operation, Throwable error) {}
					
					@Override
					public void operationDidComplete(Operation operation, Boolean success) {
						findAllCompletion(operation.getContext());						
					}
				});
				op.executeAsynchrone();
			}
		}
	}

	/**
	 * Closes a find-all run: observers see in-progress switch to false with its changed flag set,
	 * and then the automatic refresh that startFindAll stopped is restarted.
	 */
	public void findAllCompletion(Context context) {
		setChanged();
		mFindAllInProgressChanged = true;
		mFindAllInProgress = false;
		notifyObservers(context);
		mFindAllInProgressChanged = false;
		Model.getInstance().startAutomaticRefresh(context, false);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof FindMe) {
			if (((FindMe)observable).hasInProgressChanged()) {
				if (mFindAllInProgress) {
					boolean allComplete = true;
					setChanged();
					mFindAllWaitingLocatorCountChanged = true;
					mFindAllWaitingLocatorCount = 0;
					for (Locator locator : mLocatorsById.values()) {
						if (locator.getFindMe().isInProgress()) {
							++mFindAllWaitingLocatorCount;
							allComplete = false;
						}
					}
					notifyObservers();
					clearChanged();
					mFindAllWaitingLocatorCountChanged = false;
					if (allComplete) {
						// FIXME: execute synchrone or asynchrone ?
						Operation op = OperationCreator.createCurrentPositionsRefreshOperation((Context)data, getClass().getSimpleName());
						op.setOperationDelegate(new OperationDelegate() {
							
							@Override
							public void operationDidFail(Operation operation, Throwable error) {}
							
							@Override
							public void operationDidComplete(Operation operation, Boolean success) {
								findAllCompletion(operation.getContext());
							}
						});
						op.executeAsynchrone();
					}
				}
			}
			// Up-to-date changes are counted whether or not a run is in progress; for example, if
			// two of three FindMes are up to date, observers see a count of 2.
			if (((FindMe)observable).hasUpToDateChanged()) {
				setChanged();
				mFindAllUpToDateCountChanged = true;
				mFindAllUpToDateCount = 0;
				for (Locator locator : mLocatorsById.values()) {
					if (locator.getFindMe().isUpToDate()) {
						++mFindAllUpToDateCount;
					}
				}
				notifyObservers();
				clearChanged();
				mFindAllUpToDateCountChanged = false;
			}
		}
	}

	/**
	 * Detaches every observer from each locator and its FindMe, drops all locators, starts a new
	 * image pool, and removes this object's own observers.
	 */
	public void resetAll() {
		for (Locator locator :  mLocatorsById.values()) {
			locator.deleteObservers();
			locator.getFindMe().deleteObservers();
		}
		mLocatorsById = new TreeMap<Integer, Locator>();
		mPool = new LocatorImageAndColorPool();
		this.deleteObservers();
	}

}
