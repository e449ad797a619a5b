/*
 * Wraps an inflated button layout in a LinearLayout that shows either a text label or an icon,
 * never both, and forwards taps to one no-argument listener. Each constructor funnels into
 * initButton, which takes the text path when a text string is given and otherwise hides the label
 * and loads the icon source into the PicassoView. The later setters look the child views up by id
 * on each call. The listener field is read at tap time, so it may be set before or after
 * construction.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.DimensionInfo;

public class Button extends LinearLayout {

    public Button(Context context) {
        super(context);
        initButton(context, "no text", Gravity.CENTER, null);
    }

    public Button(Context context, String t) {
        super(context);
        initButton(context, t, Gravity.CENTER, null);
    }

    /**
     * t is a string resource id, resolved through getContext(), which super(context) has already
     * set.
     */
    public Button(Context context, int t) {
        super(context);
        initButton(context, getContext().getString(t), Gravity.CENTER, null);
    }

    public Button(Context context, int t, int gravity) {
        super(context);
        initButton(context, getContext().getString(t), gravity, null);
    }

    public Button(Context context, String t, int gravity) {
        super(context);
        initButton(context, t, gravity, null);
    }

    /**
     * flag decides how the string is read: true passes it as the icon source with a null text, so
     * the icon path runs, and false shows it as label text. For example, Button(ctx, "x", true)
     * calls initButton(ctx, null, CENTER, "x").
     */
    public Button(Context context, String icon, boolean flag) {
        super(context);
        if (flag) initButton(context, null, Gravity.CENTER, icon);
        else initButton(context, icon, Gravity.CENTER, null);
    }

    public Button(Context context, String icon, boolean flag, int gravity) {
        super(context);
        if (flag) initButton(context, null, gravity, icon);
        else initButton(context, icon, gravity, null);
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this view and
     * findViewById on this finds them. Only t picks the branch: a null t means the icon branch,
     * even when icon is null too.
     */
    void initButton(Context context, String t, int gravity, String icon) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.button, this, true);

        TextView textView = findViewById(R.id.button);

        if (t != null) {
            // Size and padding come from the shared DimensionInfo.font values in raw pixels;
            // setButtonTextStyle can later override them.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
            textView.setPadding(DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
            textView.setText(t);
            // Centres the text inside the label itself; the gravity argument only positions the
            // children of the container.
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.startAnimation(AnimationModel.filterClick());
                    // The listener is read when the label is tapped, so with no listener the tap
                    // only plays the animation.
                    if (listener != null) listener.onClick();
                }
            });
        } else {
            // In the icon branch the label is GONE, so it takes no space and the square icon,
            // footerHeight on each side, sets the size.
            textView.setVisibility(GONE);
            PicassoView iconView = findViewById(R.id.buttonIcon);
            iconView.setCache(true);
            iconView.setSource(icon);
            iconView.setSize(DimensionInfo.layout.footerHeight, DimensionInfo.layout.footerHeight);
            iconView.setPadding(DimensionInfo.font.buttonPadding, DimensionInfo.font.buttonPadding, DimensionInfo.font.buttonPadding, DimensionInfo.font.buttonPadding);
            iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clears any running animation, such as the shine from setButtonAnimated,
                    // before the click effect starts.
                    v.clearAnimation();
                    v.startAnimation(AnimationModel.filterClick());
                    if (listener != null) listener.onClick();
                }
            });
        }

        setGravity(gravity);
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setListener(onClickListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the shine on the label or clears any animation on it; on an icon-only button the
     * label is GONE, so nothing shows.
     */
    public void setButtonTextAnimated(boolean flag) {
        TextView textView = findViewById(R.id.button);
        if (flag) textView.startAnimation(AnimationModel.ButtonShineQ());
        else textView.clearAnimation();
    }

    public void setButtonAnimated(boolean flag) {
        PicassoView iconView = findViewById(R.id.buttonIcon);
        if (flag) iconView.startAnimation(AnimationModel.ButtonShineQ());
        else iconView.clearAnimation();
    }

    public void setButtonImage(String img) {
        PicassoView iconView = findViewById(R.id.buttonIcon);
        iconView.setSource(img);
    }

    /**
     * size is the text size in pixels, and half of it becomes the padding on each side: size 40
     * gives 40px text with 20px padding. textColor is a colour resource id, not a colour value.
     */
    public void setButtonTextStyle(int size, int textColor) {
        TextView textView = findViewById(R.id.button);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        size /= 2;
        textView.setPadding(size, size, size, size);
        textView.setTextColor(getResources().getColor(textColor));
    }

    public void setButtonTextColor(int textColor) {
        TextView textView = findViewById(R.id.button);
        textView.setTextColor(getResources().getColor(textColor));
    }

    /**
     * 0 picks button_background; any other value picks button_background2.
     */
    public void setButtonBackground(int option) {
        if (option == 0)
            setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
        else
            setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background2));
    }

    /**
     * Writes into the existing layout params and casts them to LinearLayout params, so the button
     * expects a LinearLayout parent.
     */
    public void setButtonSize(int width, int height) {
        android.widget.LinearLayout.LayoutParams linLayoutParam = (LayoutParams) getLayoutParams();
        linLayoutParam.width = width;
        linLayoutParam.height = height;
    }

    public void setButtonText(int t) {
        TextView textView = findViewById(R.id.button);
        textView.setText(t);
    }

    public void setButtonPaddingAll(int padding) {
        TextView textView = findViewById(R.id.button);
        textView.setPadding(padding, padding, padding, padding);
    }

    public void setButtonPadding(int left, int top, int right, int bottom) {
        TextView textView = findViewById(R.id.button);
        textView.setPadding(left, top, right, bottom);
    }

    public void setButtonMarginAll(int padding) {
        android.widget.LinearLayout.LayoutParams linLayoutParam = (LayoutParams) getLayoutParams();
        linLayoutParam.setMargins(padding, padding, padding, padding);
    }

    /**
     * Sizes only the label, in pixels; the container keeps its own layout params.
     */
    public void setButtonTextWH(int width, int height) {
        TextView textView = findViewById(R.id.button);
        textView.setWidth(width);
        textView.setHeight(height);
    }

    public void setButtonWidth(int width) {
        TextView textView = findViewById(R.id.button);
        textView.setWidth(width);
    }

    public interface onClickListener {
        void onClick();
    }
    /**
     * Null until setListener is called; both click handlers check it first.
     */
    onClickListener listener = null;
}
