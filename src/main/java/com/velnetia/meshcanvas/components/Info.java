/*
 * Shows an info line of one or two texts in an inflated layout, and applies padding and widths on
 * the first global layout pass. The constructors store the texts and a small-padding flag in
 * fields before initInfo, because the pass reads them. Later setters change the fields and, once
 * layoutSet is true, rewrite both texts. The second text goes through Util.parseHTML, and when it
 * is not empty the two texts split the page width 30 to 70.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.DimensionInfo;

public class Info extends LinearLayout {

    public Info(Context context) {
        super(context);
        initInfo(context);
    }

    public Info(Context context, String text) {
        super(context);
        infoText = text;
        initInfo(context);
    }

    /**
     * padding true selects the smaller top padding and a dark text colour.
     */
    public Info(Context context, String text, boolean padding) {
        super(context);
        infoText = text;
        infoSmallPadding = padding;
        initInfo(context);
    }

    public Info(Context context, String text, String text2) {
        super(context);
        infoText = text;
        infoText2 = text2;
        initInfo(context);
    }

    public Info(Context context, String text, String text2, boolean padding) {
        super(context);
        infoText = text;
        infoText2 = text2;
        infoSmallPadding = padding;
        initInfo(context);
    }

    /**
     * info is a string resource id.
     */
    public Info(Context context, int info) {
        super(context);
        infoText = getContext().getString(info);
        initInfo(context);
    }

    public Info(Context context, int info, boolean padding) {
        super(context);
        infoText = getContext().getString(info);
        infoSmallPadding = padding;
        initInfo(context);
    }

    void initInfo(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.info, this, true);

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                info = findViewById(R.id.infoText);

                // Blank or whitespace-only text gets unitFont padding on every side. Other text
                // gets unitPadding at the bottom, and at the top either unitPadding or, without
                // small padding, unitFont plus unitPadding.
                if(infoText.trim().length()>0) {
                    // "EMPTYINFO" marks an info line that shows no text and takes no padding
                    if(infoText.equals("EMPTYINFO")) {
                        infoText = "";
                        info.setPadding(0, 0, 0, 0);
                    } else {
                        if(infoSmallPadding) {
                            // Small padding is unitFont on the left and right and unitPadding on
                            // the top and bottom.
                            info.setPadding(DimensionInfo.font.unitFont, DimensionInfo.font.unitPadding, DimensionInfo.font.unitFont, DimensionInfo.font.unitPadding);
                            info.setTextColor(getResources().getColor(R.color.darkBlack));
                        } else
                            info.setPadding(DimensionInfo.font.unitFont, DimensionInfo.font.unitPadding + DimensionInfo.font.unitFont, DimensionInfo.font.unitFont, DimensionInfo.font.unitPadding);
                    }
                } else
                    info.setPadding(DimensionInfo.font.unitFont, DimensionInfo.font.unitFont, DimensionInfo.font.unitFont, DimensionInfo.font.unitFont);
                // The text size is unitFont pixels in every case.
                info.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
                info.setText(infoText);

                info2 = findViewById(R.id.infoText2);
                info2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
                // The second text is passed to Util.parseHTML even when it is empty.
                Util.parseHTML(infoText2, info2);

                // Only a non-empty second text splits the row: pageWidth 1000 gives widths 300 and
                // 700.
                if(infoText2.length()>0) {
                    if(infoSmallPadding)
                        info2.setPadding(DimensionInfo.font.unitFont, DimensionInfo.font.unitPadding, DimensionInfo.font.unitFont, DimensionInfo.font.unitPadding);
                    else
                        info2.setPadding(DimensionInfo.font.unitFont, DimensionInfo.font.unitPadding + DimensionInfo.font.unitFont, DimensionInfo.font.unitFont, DimensionInfo.font.unitPadding);

                    android.widget.LinearLayout.LayoutParams linLayoutParam = (LayoutParams) info.getLayoutParams();
                    linLayoutParam.width = Math.round((float) DimensionInfo.layout.pageWidth*.3f);
                    android.widget.LinearLayout.LayoutParams linLayoutParam2 = (LayoutParams) info2.getLayoutParams();
                    linLayoutParam2.width = Math.round((float) DimensionInfo.layout.pageWidth*.7f);
                }

                // Removed on the first call, so padding and widths are set once.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);

                layoutSet = true;
            }
        });
    }

    public void setInfoText(int info) {
        infoText = getContext().getString(info);
        updateText();
    }

    public void setInfoText(String text) {
        infoText = text;
        updateText();
    }

    public void setInfoText2(String text) {
        infoText2 = text;
        updateText();
    }

    /**
     * Before the layout pass only the fields change, and the pass shows them later. After it, both
     * texts are rewritten without touching padding or widths.
     */
    void updateText(){
        if (!layoutSet) return;
        info.setText(infoText);
        Util.parseHTML(infoText2, info2);
    }

    /**
     * Read only by the layout pass, so it has to be set before the first layout.
     */
    boolean infoSmallPadding = false;
    boolean layoutSet = false;

    String infoText = "";
    String infoText2 = "";
    TextView info, info2;
}
