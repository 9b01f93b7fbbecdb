/*
 * Feeds a list of contact IDs to a list widget, showing each contact's name as looked up among the
 * available contacts of one locator. When the ID list is empty, it reports one row with a null
 * item and ID -1, and draws a fixed "no contact" text in it. setParameters swaps both the IDs and
 * the locator and asks the widget to redraw.
 */
package com.talrovan.ilo001.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.contacts.AvailableContacts;
import com.talrovan.ilo001.model.contacts.Contact;
import com.talrovan.ilo001.model.locators.Locator;

import java.util.List;

public class ContactAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Integer> mContactIds;
	private Integer mLocatorId;
	
	public ContactAdapter(Context context, List<Integer> ids, Integer locatorId)
	{
		super();
		
		mContext = context;
		// The list is kept as given, not copied.
		mContactIds = ids;
		mLocatorId = locatorId;
	}
	
	public void setParameters(List<Integer> ids, Integer locatorId)
	{
		mContactIds = ids;
		mLocatorId = locatorId;
		
		notifyDataSetChanged();
	}
	
	// With no contacts, a single "no contact" row is shown
	@Override
	public int getCount()
	{
		return (mContactIds.size() == 0) ? 1 : mContactIds.size();
	}

	@Override
	public Object getItem(int position)
	{
		return (mContactIds.size() == 0) ? null : mContactIds.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return (mContactIds.size() == 0) ? -1 : mContactIds.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The locator and its contacts are looked up anew for each row, so they follow the current
		// mLocatorId.
		Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mLocatorId);
		AvailableContacts availableContacts = locator.getAvailableContacts();		
		
		View v = convertView;
		// A recycled view is reused only if it is a TextView, and the styling below is applied
		// only when a new one is made.
		if(v == null || !(v instanceof TextView))
		{
			v = new TextView(mContext);
			((TextView)v).setTextColor(Color.BLACK);
			((TextView)v).setLines(2);
			((TextView)v).setGravity(Gravity.CENTER_VERTICAL);
		}
		
		if (mContactIds.size() == 0)
		{
			((TextView)v).setText(R.string.SetupTabScreen_NoContact);
		}
		else
		{
			Contact contact = availableContacts.getAvailableContactsById().get(mContactIds.get(position));
			((TextView)v).setText(contact.getName());
		}
		
		return v;
	}

	
	public int getItemPosition(Integer id)
	{
		// Returns -1 when the ID is absent, which is also the result for an empty list even though
		// row 0 is shown.
		return mContactIds.indexOf(id);
	}
}
