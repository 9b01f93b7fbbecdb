/*
 * A Spinner that also tells its item-selected listener when the position set is the one already
 * selected, which the stock Spinner does not report. Both setSelection overloads do this the same
 * way.
 */
package com.talrovan.ilo001.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SameSelectionSpinner extends Spinner {

    AttributeSet attrs;
    Context context;
    int defStyle;

    public SameSelectionSpinner(Context context) {
        super(context);
        this.context = context;
    }

    public SameSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
    }

    public SameSelectionSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.attrs = attrs;
        this.defStyle = defStyle;
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The comparison is made before calling super, since afterwards the selected position is
        // always the new one. The listener is then called by hand with the current view and id,
        // and only if one is set.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
