/*
 * Builds a top bar with previous, title and next slots from an inflated header layout, and applies
 * sizes, texts and handlers on the first global layout pass only. Setters store text and return
 * this for chaining. updateText writes to the views once layoutSet is true; before that, the pass
 * picks up the stored text. Some strings switch a slot to icon rendering: the chevronLeft string
 * in prev and the qna string in next are passed to FontManager.markAsIconContainer.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.DimensionInfo;

public class Header extends LinearLayout {

    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.header, this, true);

        // Setup waits for the first global layout, when the parent has assigned layout params.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Expects LinearLayout params from the parent; the height becomes headerHeight.
                android.widget.LinearLayout.LayoutParams linLayoutParam = (LayoutParams) getLayoutParams();
                linLayoutParam.height = DimensionInfo.layout.headerHeight;
                setLayoutParams(linLayoutParam);

                setBackgroundDrawable(getResources().getDrawable(R.drawable.header_background));

                prev = findViewById(R.id.headerPrev);
                title = findViewById(R.id.headerTitle);
                next = findViewById(R.id.headerNext);

                prev.setPadding(DimensionInfo.font.headerPadding, 0, 0, 0);
                prev.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont);
                // A prevText equal to the chevronLeft string resource marks the view as an icon
                // container before the text is set.
                if(prevText.equals(getContext().getString(R.string.chevronLeft))) FontManager.markAsIconContainer(prev);
                prev.setText(prevText);
                prev.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.startAnimation(AnimationModel.ButtonClick());
                        if (mListenerP != null) mListenerP.onClick();
                    }
                });
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont);
                title.setText(titleText);
                next.setPadding(0, 0, DimensionInfo.font.headerPadding, 0);
                next.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont);
                // The qna string is also shown as an icon, drawn at titleFont size instead of
                // headerFont.
                if(nextText.equals(getContext().getString(R.string.qna))){
                    FontManager.markAsIconContainer(next);
                    next.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);
                }
                next.setText(nextText);
                next.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.startAnimation(AnimationModel.ButtonClick());
                        if (mListenerN != null) mListenerN.onClick();
                    }
                });

                // Removed on the first call, so the setup and handlers run once.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // After this, setters show new text immediately.
                layoutSet = true;
            }
        });
    }

    /**
     * Text setters return this; the listener forms store the listener after the text.
     */
    public Header setPrevButton(int t, HeaderListener listener) {
        setPrevButton(t);
        mListenerP = listener;
        return this;
    }

    public Header setPrevButton(int t) {
        prevText = getContext().getString(t);
        updateText(0);
        return this;
    }

    public Header setPrevButton(String t, HeaderListener listener) {
        setPrevButton(t);
        mListenerP = listener;
        return this;
    }

    public Header setPrevButton(String t) {
        prevText = t;
        updateText(0);
        return this;
    }

    public Header setNextButton(int t, HeaderListener listener) {
        setNextButton(t);
        mListenerN = listener;
        return this;
    }

    public Header setNextButton(int t) {
        nextText = getContext().getString(t);
        updateText(2);
        return this;
    }

    public Header setNextButton(String t, HeaderListener listener) {
        setNextButton(t);
        mListenerN = listener;
        return this;
    }

    public Header setNextButton(String t) {
        nextText = t;
        updateText(2);
        return this;
    }

    public Header setTitle(int t) {
        titleText = getContext().getString(t);
        updateText(1);
        return this;
    }

    public Header setTitle(String t) {
        titleText = t;
        updateText(1);
        return this;
    }

    /**
     * btn picks the slot: 0 is prev, 1 is title and 2 is next; any other value does nothing. Only
     * prev repeats the chevronLeft check on later updates.
     */
    public void updateText(int btn){
        if(!layoutSet) return;
        switch (btn) {
            case 0: prev.setText(prevText);
                    if(prevText.equals(getContext().getString(R.string.chevronLeft))) FontManager.markAsIconContainer(prev);
                    break;
            case 1: title.setText(titleText); break;
            case 2: next.setText(nextText); break;
        }
    }

    public interface HeaderListener {
        void onClick();
    }

    /**
     * Read when tapped, so either may be null or set after layout.
     */
    HeaderListener mListenerP = null;
    HeaderListener mListenerN = null;

    /**
     * Empty defaults mean the equals checks in the layout pass never meet null when a setter was
     * never called.
     */
    String prevText = "", titleText = "", nextText = "";
    TextView prev, title, next;

    boolean layoutSet = false;
}
