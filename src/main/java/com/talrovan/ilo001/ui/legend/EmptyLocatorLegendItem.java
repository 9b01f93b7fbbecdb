/*
 * Placeholder button for an empty locator legend, showing the empty-legend string and passing
 * clicks to the given listener.
 */
package com.talrovan.ilo001.ui.legend;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.talrovan.ilo001.R;

public class EmptyLocatorLegendItem extends Button {
	public EmptyLocatorLegendItem(Context context, View.OnClickListener clickListener) {
		super(context);
		setText(R.string.LocateAndHistoryTabScreen_Legend_Empty);
		setOnClickListener(clickListener);
	}
}
