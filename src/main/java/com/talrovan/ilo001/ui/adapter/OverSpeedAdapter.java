/*
 * Offers a fixed set of speed thresholds to a list widget: multiples of 16 from 16 to 96 when the
 * user's unit preference is imperial, otherwise multiples of 10 from 10 to 100. Imperial values
 * are shown scaled by 5/8, so the six stored values read 10 to 60. getItemPosition rebuilds the
 * list for the current unit and maps a stored value to the nearest row.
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

import java.util.ArrayList;
import java.util.List;

public class OverSpeedAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Integer> mValues;
	
	public OverSpeedAdapter(Context context)
	{
		super();
		
		mContext = context; 
		mValues = new ArrayList<Integer>();
		
		if("imperial".equals(Model.getInstance().getUserPreferences().getUnit()))
		{
			for (int i = 16; i<=96; i = i+16)
			{
				mValues.add(i);
			}
		}
		else
		{
			for (int i = 10; i<=100; i = i+10)
			{
				mValues.add(i);
			}			
		}
	}

	@Override
	public int getCount()
	{
		return mValues.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mValues.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mValues.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if(v == null || !(v instanceof TextView))
		{
			v = new TextView(mContext);
			((TextView)v).setTextColor(Color.BLACK);
			((TextView)v).setHeight(50);
			((TextView)v).setLines(2);
			((TextView)v).setGravity(Gravity.CENTER_VERTICAL);
		}

		// Values are stored in km/h; display them in mph for imperial units
		Integer selectedVal = mValues.get(position);
		if("imperial".equals(Model.getInstance().getUserPreferences().getUnit()))
		{
			// Each listed imperial value divides exactly, for example 48 * 5 / 8 = 30 and 16 * 5 /
			// 8 = 10.
			selectedVal = (selectedVal * 5) / 8;
		}

		((TextView)v).setText(selectedVal.toString());
		
		return v;
	}
	
	public int getItemPosition(Integer selectedValue)
	{
		// The list is rebuilt because the unit preference may have changed since construction.
		mValues.clear();
		
		if("imperial".equals(Model.getInstance().getUserPreferences().getUnit()))
		{
			if( (selectedValue % 16) != 0)
			{
				Double r = (double) selectedValue;
				// Rounds to the nearest step, with halves going up: 40 / 16 = 2.5 rounds to 3,
				// giving 48, which is at row 2.
				selectedValue = (int)(Math.round(r/16) * 16);
			}
			
			for (int i = 16; i<=96; i = i+16)
			{
				mValues.add(i);
			}
		}
		else
		{
			if( (selectedValue % 10) != 0)
			{
				Double r = (double) selectedValue;
				selectedValue = (int)(Math.round(r/10) * 10);
			}
			
			for (int i = 10; i<=100; i = i+10)
			{
				mValues.add(i);
			}			
		}

		// The list may have changed size with the unit.
		notifyDataSetChanged();
		// A value outside the range falls back to row 0; for example, metric 105 rounds to 110,
		// which is not listed.
		return (mValues.contains(selectedValue)) ? mValues.indexOf(selectedValue) : 0;
	}
}
