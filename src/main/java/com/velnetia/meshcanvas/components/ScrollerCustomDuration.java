/*
 * Extends Scroller to stretch or shrink every timed scroll by mScrollFactor: the five-argument
 * startScroll multiplies the requested duration before passing it on. A factor of 2 turns 250 ms
 * into 500 ms.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {
    private double mScrollFactor = 1;

    public ScrollerCustomDuration(Context context) {
        super(context);
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        mScrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated by the int cast, e.g. 333 * 0.5 = 166.5 becomes 166.
        super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
    }
}
