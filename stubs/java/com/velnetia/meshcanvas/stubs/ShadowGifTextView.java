package com.velnetia.meshcanvas.stubs;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextView;

import pl.droidsonroids.gif.GifTextView;

/**
 * Stand-in for android-gif-drawable's native GIF decoder, whose libraries are built for Android
 * and can't load on this host. GifTextView asks this method for every drawable it is given; the
 * stand-in returns the platform drawable instead of a GifDrawable. Registered for every run and
 * test in src/test/resources/robolectric.properties.
 */
@Implements(value = GifTextView.class, isInAndroidSdk = false)
public class ShadowGifTextView extends ShadowTextView {
    @RealObject private TextView real;

    @Implementation
    protected Drawable getGifOrDefaultDrawable(int resId) {
        return resId == 0 ? null : real.getContext().getDrawable(resId);
    }
}
