/*
 * Turns theme attributes into resource ids and colours: a caller resolves a style attribute, wraps
 * the context with that style, then reads the toolbar's primary text colour and a dimmed secondary
 * colour from the wrapped context.
 */
package com.caltavik.kalimosodo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar colours from the activity's theme: the style a theme attribute points at,
 * that style applied over the theme, and the text colours it gives the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute refers to, or 0 when the theme does not set it. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag makes resolveAttribute follow references to the final value; when it
        // returns false the result is 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style applied over it. */
    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the (toolbar) theme. */
    public static int getToolbarTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The given primary colour dimmed by the alpha of the theme's secondary text colour. */
    public static int getToolbarSecondaryColor(Context themed, int primaryColor) {
        int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
        // Alphas multiply on a 0 to 255 scale: a primary alpha of 255 and a secondary alpha of 138
        // give 255*138/255 = 138.
        int alpha = Color.alpha(primaryColor) * Color.alpha(secondary) / 255;
        // Keeps the primary colour's RGB bits and puts the new alpha in the top byte.
        return (alpha << 24) | (primaryColor & 0x00FFFFFF);
    }

    /** The colour of a theme attribute (the default colour of a colour state list), 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycled in finally so the TypedArray is handed back even when getColor throws.
            a.recycle();
        }
    }
}
