package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class NoDefaultSpinner extends Spinner {
    AdapterView.OnItemSelectedListener listener;
    int prevPos = 0;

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
        // called by hand when the same position is set twice in a row.
        super.setSelection(position);
        int pos = this.getSelectedItemPosition();
        if(position == pos && this.prevPos == position) {
            // Parent and view are passed as null and id as 0, so listeners must not rely on them.
            this.getOnItemSelectedListener().onItemSelected(null, null, position, 0);
        }
        // Remembered so that the first call for a new position relies on Spinner's own
        // notification.
        this.prevPos = position;
    }
}
