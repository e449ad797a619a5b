package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class NoDefaultSpinner extends Spinner {
    AdapterView.OnItemSelectedListener listener;

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    // Re-selecting the current position still notifies the listener
    @Override
    public void setSelection(int position) {
        // Spinner fires no selection event when the position does not change, so the listener is
        // called by hand when the position set is already the selected one.
        int pos = this.getSelectedItemPosition();
        super.setSelection(position);
        AdapterView.OnItemSelectedListener selectedListener = this.getOnItemSelectedListener();
        if(position == pos && selectedListener != null) {
            // Parent and view are passed as null and id as 0, so listeners must not rely on them.
            selectedListener.onItemSelected(null, null, position, 0);
        }
    }
}
