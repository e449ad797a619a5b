/*
 * Shows the option layout inflated into this frame and sizes it once the first layout pass has
 * run. The global layout listener sets the wrapper's height from mHeight and the content's width
 * and right padding from the page width and footer font size, then removes itself and sets
 * layoutSet. Before that, setHeight only records the height for the listener to use; after it,
 * setHeight applies the height directly.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.DimensionInfo;

public class Option extends FrameLayout {
    /**
     * Becomes true only after the first layout pass, when the listener has run and removed itself.
     */
    boolean layoutSet = false;
    int mHeight=  DimensionInfo.layout.optionHeight;

    public Option(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.option, this, true);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // option height
                FrameLayout wrapper = findViewById(R.id.option_wrapper);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)wrapper.getLayoutParams();
                lp.height = mHeight;
                wrapper.setLayoutParams(lp);

                // content width and right padding
                FrameLayout content = findViewById(R.id.option_content);
                FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams)content.getLayoutParams();
                // With a pageWidth of 720 and a footerFont of 30, the content is 690 wide with 30
                // of right padding.
                lp2.width = DimensionInfo.layout.pageWidth - DimensionInfo.font.footerFont;
                content.setPadding(0,0,DimensionInfo.font.footerFont,0);
                content.setLayoutParams(lp2);

                Option.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                layoutSet = true;
            }
        });
    }

    public void setHeight(int newHeight) {
        mHeight = newHeight;
        if(layoutSet) {
            FrameLayout wrapper = findViewById(R.id.option_wrapper);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)wrapper.getLayoutParams();
            lp.height = mHeight;
            wrapper.setLayoutParams(lp);
        }
    }
}
