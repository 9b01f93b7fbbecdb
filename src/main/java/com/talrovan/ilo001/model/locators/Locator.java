/*
 * Models one tracked locator: its id, name, active flag, image package and a set of per-locator
 * sub-models, each built from the locator id and one of three server addresses. Both constructors
 * create fresh sub-models and start active. setActive and refresh notify observers only when a
 * value really changes, passing the new value as the argument. clone builds a new Locator from the
 * same name, id, image list and addresses, so sub-model state such as a running find-me search is
 * not carried over.
 */
package com.talrovan.ilo001.model.locators;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.talrovan.ilo001.model.alerts.EnabledAlertTypes;
import com.talrovan.ilo001.model.contacts.AvailableContacts;
import com.talrovan.ilo001.model.contacts.SelectedContact;
import com.talrovan.ilo001.model.operatingmode.SelectedOperatingMode;

import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class Locator extends Observable
{
	private boolean mActive;
	
	private Integer mLocatorId;
	private String mName;
	/**
	 * Image package taken from LocatorImageAndColorPool and read by position using that class's
	 * index constants; clone shares this same list rather than copying it.
	 */
	private List<Integer> mImagesAndColor;
	private EnabledAlertTypes mEnabledAlertTypes;
	private SelectedOperatingMode mSelectedOperatingMode;
	private OverSpeedThreshold mOverSpeedThreshold;
	private AvailableContacts mAvailableContacts;
	private SelectedContact mSelectedContact;
	private ListenInState mListenInState;
	private FindMe mFindMe;
	
	public String getName()
	{
		return mName;
	}
	
	public Integer getLocatorId()
	{
		return mLocatorId;
	}
	
	public List<Integer> getImagesAndColor()
	{
		return mImagesAndColor;
	}
	
	/**
	 * Returns the colour int stored alongside the drawable ids at the LOCATOR_COLOR position.
	 */
	public int getColor()
	{
		return mImagesAndColor.get(LocatorImageAndColorPool.LOCATOR_COLOR);
	}
	
	/**
	 * Picks the A-GPS variant of the current image when bAGPSUsed is true; the value returned is a
	 * drawable resource id, not a Drawable.
	 */
	public int getCurrentImage(Context context, boolean bAGPSUsed)
	{
		return bAGPSUsed ? mImagesAndColor.get(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS) : mImagesAndColor.get(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT);
	}
	
	public int getNormalImage(Context context, boolean bAGPSUsed)
	{
		return bAGPSUsed ? mImagesAndColor.get(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS) : mImagesAndColor.get(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL);
	}

	/**
	 * Resolves the stored resource id into a Drawable through the context's resources.
	 */
	public Drawable getSmallImage(Context context)
	{
		return context.getResources().getDrawable(mImagesAndColor.get(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL));
	}
	
	public Drawable getWarningImage(Context context)
	{
		return context.getResources().getDrawable(mImagesAndColor.get(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING));
	}
	
	public boolean isActive()
	{
		return mActive;
	}
	
	public void setActive(boolean active)
	{
		// Clearing first means a leftover changed mark cannot trigger a notification when active
		// already equals mActive.
		clearChanged();
		
		if (active != mActive)
		{
			setChanged();
			mActive = active;
		}
		
		notifyObservers(active);
	}
	
	public String getServerAddress()
	{
		return mServerAddress;
	}
	
	public EnabledAlertTypes getEnabledAlertTypes()
	{
		return mEnabledAlertTypes;
	}
	
	public SelectedOperatingMode getSelectedOperatingMode()
	{
		return mSelectedOperatingMode;
	}
	
	public OverSpeedThreshold getOverSpeedThreshold()
	{
		return mOverSpeedThreshold;
	}
	
	public AvailableContacts getAvailableContacts()
	{
		return mAvailableContacts;
	}
	
	public SelectedContact getSelectedContact()
	{
		return mSelectedContact;
	}
	
	public ListenInState getListenInState()
	{
		return mListenInState;
	}
	
	public FindMe getFindMe()
	{
		return mFindMe;
	}
	
	private String mServerAddress;
	
	public Locator(String locatorName,
			Integer locatorId,
			List<Integer> imagesAndColor,
			String locatorServerAddress,
			String alertServerAddress,
			String contactServerAddress)
	{
		mServerAddress = locatorServerAddress;
		mLocatorId = locatorId;
		mName = locatorName;
		mImagesAndColor = imagesAndColor;
		
		mActive = true;
		
		// Alert types use the alert server, both contact models use the contact server, and every
		// other sub-model uses the locator server.
		mEnabledAlertTypes = new EnabledAlertTypes(locatorId, alertServerAddress);
		mSelectedOperatingMode = new SelectedOperatingMode(locatorId, locatorServerAddress);
		mOverSpeedThreshold = new OverSpeedThreshold(locatorId, locatorServerAddress);
		mAvailableContacts = new AvailableContacts(locatorId, contactServerAddress);
		mSelectedContact = new SelectedContact(locatorId, contactServerAddress);
		mListenInState = new ListenInState(locatorId, locatorServerAddress);
		mFindMe = new FindMe(locatorId, locatorServerAddress);
	}
	
	public Locator(JSONObject jsonDescription,
			List<Integer> imagesAndColor,
			String locatorServerAddress,
			String alertServerAddress,
			String contactServerAddress) throws JSONException
	{
		mServerAddress = locatorServerAddress;
		// getInt and getString throw JSONException when the key is missing or not convertible, so
		// construction fails instead of producing a locator without an id or name.
		mLocatorId = jsonDescription.getInt("id");
		mName = jsonDescription.getString("name");
		mImagesAndColor = imagesAndColor;
		
		mActive = true;
		
		mEnabledAlertTypes = new EnabledAlertTypes(mLocatorId, alertServerAddress);
		mSelectedOperatingMode = new SelectedOperatingMode(mLocatorId, locatorServerAddress);
		mOverSpeedThreshold = new OverSpeedThreshold(mLocatorId, locatorServerAddress);
		mAvailableContacts = new AvailableContacts(mLocatorId, contactServerAddress);
		mSelectedContact = new SelectedContact(mLocatorId, contactServerAddress);
		mListenInState = new ListenInState(mLocatorId, locatorServerAddress);
		mFindMe = new FindMe(mLocatorId, locatorServerAddress);
	}
	
	/**
	 * Only the name is taken from the description; any other keys are ignored.
	 */
	public void refresh(JSONObject jsonDescription) throws JSONException
	{
		clearChanged();
		
		String name = jsonDescription.getString("name");
		if (!name.equals(mName))
		{
			mName = name;
			setChanged();
		}
		
		notifyObservers(name);
	}

	public Object clone()
	{
		// The alert and contact addresses are read back from the sub-models, the only places this
		// class keeps them.
		Locator clone = new Locator(mName, mLocatorId, mImagesAndColor, getServerAddress(), mEnabledAlertTypes.getServerAddress(), mAvailableContacts.getServerAddress());
		// The constructor always starts active, so the flag is copied afterwards; the new clone
		// has no observers yet.
		clone.setActive(mActive);
		
		return clone;
	}
}
