/*
 * Wraps an inflated SwitchCompat in a LinearLayout and reports each change of its checked state to
 * a single callback that gets only the new state. initSwitch sets the starting state before it
 * attaches the change handler, so the initial value is not reported. A later setChecked that
 * changes the state does go through the handler.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.DimensionInfo;

public class CustomSwitch extends LinearLayout {

    /**
     * Starts unchecked and aligned to the right.
     */
    public CustomSwitch(Context context) {
        super(context);
        initSwitch(context, false, Gravity.RIGHT);
    }

    public CustomSwitch(Context context, boolean checked) {
        super(context);
        initSwitch(context, checked, Gravity.RIGHT);
    }

    public CustomSwitch(Context context, boolean checked, int gravity) {
        super(context);
        initSwitch(context, checked, gravity);
    }

    public interface onCheckedChangedListener {
        void onCheckedChanged(boolean checked);
    }

    onCheckedChangedListener listener = null;

    void initSwitch(Context context, boolean checked, int gravity) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.custom_switch, this, true);

        SwitchCompat switchCompat = findViewById(R.id.custom_switch);
        switchCompat.setChecked(checked);
        // The minimum track width is twice the footer font size in pixels; footerFont 30 gives 60.
        switchCompat.setSwitchMinWidth(DimensionInfo.font.footerFont*2);

        setGravity(gravity);

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener is read on each change, so one set after construction still
                // receives later changes.
                if(listener!=null) {
                    listener.onCheckedChanged(isChecked);
                }
            }
        });
    }

    public void setListener(onCheckedChangedListener l) {
        // Replaces any earlier listener; passing null stops the reports.
        listener = l;
    }

    public void setChecked(boolean checked) {
        SwitchCompat switchCompat = findViewById(R.id.custom_switch);
        switchCompat.setChecked(checked);
    }
}
