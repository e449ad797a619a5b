/*
 * Caches typefaces by asset path in a static map, so each font file is read from assets only once,
 * and applies them to views. The view gets either the icon font or the platform default, and only
 * when it is a TextView.
 */
package com.velnetia.meshcanvas;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Loads typefaces from assets once and puts them on text views. The icon font holds the glyphs
 * of the icon strings (chevrons, check, star, ...).
 */
public class FontManager {

    public static final String ROOT = "fonts/";
    public static final String ICONS = ROOT + "fontawesome.ttf";

    /**
     * Shared by every caller and never cleared. A font stays in memory for the life of the process
     * once it has been loaded.
     */
    static HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * On a miss, the typeface is created from the asset path and stored. Later calls with the same
     * path return the same Typeface object.
     */
    public static Typeface getTypeface(Context context, String font) {
        Typeface typeface = typefaces.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), font);
            typefaces.put(font, typeface);
        }
        return typeface;
    }

    public static void markAsIconContainer(View v) {
        setTypeface(v, getTypeface(v.getContext(), ICONS));
    }

    /**
     * Same effect as markAsIconContainer; every icon variant loads the one ICONS font.
     */
    public static void markAsIconContainerN(View v) {
        markAsIconContainer(v);
    }

    public static void markAsIconContainer5N(View v) {
        markAsIconContainer(v);
    }

    public static void markAsDefaultFontContainer(View v) {
        setTypeface(v, Typeface.DEFAULT);
    }

    static void setTypeface(View v, Typeface typeface) {
        // Any other kind of view is left unchanged, so calling these on a layout or image view
        // does nothing.
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}
