/*
 * Creates a black TextView for option labels, taking its text from a string or a string resource
 * and its gravity from the caller, with vertical centering as the default.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.DimensionInfo;

public class OptionText extends TextView {
    public OptionText(Context context) {
        super(context);
        initText("no text", Gravity.CENTER_VERTICAL);
    }

    public OptionText(Context context, int resId){
        super(context);
        initText(getContext().getString(resId), Gravity.CENTER_VERTICAL);
    }

    public OptionText(Context context, int resId, int gravity){
        super(context);
        initText(getContext().getString(resId), gravity);
    }

    public OptionText(Context context, String str){
        super(context);
        initText(str, Gravity.CENTER_VERTICAL);
    }

    public OptionText(Context context, String str, int gravity) {
        super(context);
        initText(str, gravity);
    }

    /**
     * Text size is set in raw pixels from DimensionInfo.font.unitFont, so the user's font scale
     * does not alter it; the constructor without text shows "no text".
     */
    void initText(String str, int gravity) {
        this.setTextColor(getResources().getColor(R.color.black));
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        this.setText(str);
        this.setGravity(gravity);
    }
}
