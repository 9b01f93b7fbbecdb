/*
 * Feeds a list of locator IDs to a list widget and draws each row as a two-line TextView holding
 * the name of the locator with that ID in the model; both the item and its ID are the locator ID
 * itself.
 */
package com.talrovan.ilo001.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;

import java.util.List;

public class LocatorAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Integer> mLocatorIds;
	
	public LocatorAdapter(Context context, List<Integer> ids)
	{
		super();
		
		mContext = context;
		mLocatorIds = ids;
	}
	
	@Override
	public int getCount()
	{
		return mLocatorIds.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mLocatorIds.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mLocatorIds.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The name is read from the model each time the row is drawn, so a redraw picks up a
		// changed name.
		Locator loc = Model.getInstance().getLocators().getLocatorsById().get(mLocatorIds.get(position));
		
		View v = convertView;
		if(v == null || !(v instanceof TextView))
		{
			v = new TextView(mContext);
			((TextView)v).setTextColor(Color.BLACK);
			((TextView)v).setLines(2);
			((TextView)v).setGravity(Gravity.CENTER_VERTICAL);
		}
		
		((TextView)v).setText(loc.getName());
		
		return v;
	}
}
