package com.talrovan.ilo001.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter of the spinner that offers the known beacons out of range.
 */
public class HidingSpinnerAdapter extends ArrayAdapter<String> {

	public HidingSpinnerAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}
}
