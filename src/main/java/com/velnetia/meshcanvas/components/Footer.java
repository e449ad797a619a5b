/*
 * Builds a bottom bar with three slots (previous, centre and next) from an inflated footer layout,
 * and applies sizes, texts and handlers only on the first global layout pass. Until that pass
 * runs, the TextView fields are null. The chained setters then only store text, because updateText
 * returns while layoutSet is false, and the pass reads the stored texts. After the pass, the
 * setters update the visible text at once. Taps on prev and next play a click animation and call
 * the matching listener.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;

public class Footer extends LinearLayout {

    public Footer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.footer, this, true);

        // Setup waits for a one-shot global layout listener, by which time the parent has given
        // this view its layout params.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Expects LinearLayout params from the parent; the height is forced to the shared
                // footerHeight.
                android.widget.LinearLayout.LayoutParams linLayoutParam = (LayoutParams) getLayoutParams();
                linLayoutParam.height = DimensionInfo.layout.footerHeight;
                setLayoutParams(linLayoutParam);

                setBackgroundColor(getResources().getColor(R.color.colorMain));

                prev = findViewById(R.id.footerPrev);
                next = findViewById(R.id.footerNext);
                center = findViewById(R.id.footerCent);

                // The side buttons get horizontal padding only on their outer edges.
                prev.setPadding(DimensionInfo.font.footerPadding, 0, 0, 0);
                prev.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
                prev.setText(prevText);
                prev.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // When the next slot is styled as a button, prev skips its click
                        // animation.
                        if(!nextAsButton) v.startAnimation(AnimationModel.ButtonClick());
                        if (mListenerP != null) mListenerP.onClick();
                    }
                });
                next.setPadding(0, 0, DimensionInfo.font.footerPadding, 0);

                next.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
                next.setText(nextText);
                next.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.startAnimation(AnimationModel.ButtonClick());
                        if (mListenerN != null) mListenerN.onClick();
                    }
                });


                // nextAsButton is read only here, once, so setNextButtonAsButton must run before
                // the first layout for this styling to apply.
                if(nextAsButton) {
                    // Prev switches to the icon font and gets weight 0.1, against 0.65 for the
                    // centre and 0.25 for next, so the three slots split the weighted row 10%, 65%
                    // and 25%.
                    prev.setTypeface(AppInfo.iconFont5N);
                    ((LinearLayout.LayoutParams) prev.getLayoutParams()).weight = 0.1f;

                    ((LinearLayout.LayoutParams) center.getLayoutParams()).weight = 0.65f;
                    // The centre text is 6/10 of footerFont in integer math: 30 gives 18. Next,
                    // below, gets 8/10, which is 24.
                    center.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont*6/10);
                    center.setText(centerText);

                    // Next becomes a filled button with main-colour text, a right margin of one
                    // twentieth of pageWidth and a height of three quarters of footerHeight.
                    next.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background3));
                    next.setTextColor(getResources().getColor(R.color.colorMain));
                    next.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont*8/10);
                    ((LinearLayout.LayoutParams) next.getLayoutParams()).weight = 0.25f;
                    ((LinearLayout.LayoutParams) next.getLayoutParams()).rightMargin = DimensionInfo.layout.pageWidth/20;
                    ((LinearLayout.LayoutParams) next.getLayoutParams()).height = DimensionInfo.layout.footerHeight*3/4;
                    next.setGravity(Gravity.CENTER);
                }


                // Removed on the first call, so the styling and click handlers are applied once
                // only.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // From here on, updateText writes straight to the views.
                layoutSet = true;
            }
        });
    }

    /**
     * Every setter returns this for chaining; the listener forms store the listener after the
     * text.
     */
    public Footer setPrevButton(int t, FooterListener listener) {
        setPrevButton(t);
        mListenerP = listener;
        return this;
    }

    public Footer setPrevButton(int t) {
        prevText = getContext().getString(t);
        updateText(0);
        return this;
    }

    public Footer setPrevButton(String t, FooterListener listener) {
        setPrevButton(t);
        mListenerP = listener;
        return this;
    }

    public Footer setPrevButton(String t) {
        prevText = t;
        updateText(0);
        return this;
    }

    /**
     * Sets nextAsButton, which the first layout pass reads to restyle the next slot.
     */
    public Footer setNextButtonAsButton(String t, FooterListener listener) {
        setNextButton(t);
        nextAsButton = true;
        mListenerN = listener;
        return this;
    }

    public Footer setNextButton(int t, FooterListener listener) {
        setNextButton(t);
        mListenerN = listener;
        return this;
    }

    public Footer setNextButton(int t) {
        nextText = getContext().getString(t);
        updateText(2);
        return this;
    }

    public Footer setNextButton(String t, FooterListener listener) {
        setNextButton(t);
        mListenerN = listener;
        return this;
    }

    public Footer setNextButton(String t) {
        nextText = t;
        updateText(2);
        return this;
    }

    public Footer setCenterButton(String t) {
        centerText = t;
        updateText(3);
        return this;
    }

    /**
     * btn picks the slot: 0 is prev, 2 is next and 3 is centre; any other value does nothing.
     */
    public void updateText(int btn){
        if(!layoutSet) return;
        switch (btn) {
            case 0: prev.setText(prevText); break;
            case 2: next.setText(nextText); break;
            case 3: center.setText(centerText); break;
        }
    }

    public interface FooterListener {
        void onClick();
    }

    /**
     * Read at tap time, so either listener may be set before or after layout.
     */
    FooterListener mListenerP = null;
    FooterListener mListenerN = null;

    String prevText, nextText, centerText;
    TextView prev, next, center;

    boolean layoutSet = false;
    boolean nextAsButton = false;
}
