/*
 * Looks up colours and resource ids from a theme: a context is wrapped in a theme resource, then
 * single attributes are read from it. getPrimaryColor and getAccentColor share getColor, which
 * reads one attribute into a one-element TypedArray and falls back to a given colour when the
 * theme has none.
 */
package com.gardario.Music70s.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screen controls, read from the toolbar theme.
 */
public class ThemeUtils {

    /**
     * Returns the resource id the attribute resolves to in this context's theme, with references
     * followed, or 0 when the theme does not define the attribute.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context themed) {
        // The fallback -1, read as an ARGB int, is opaque white.
        return getColor(themed, android.R.attr.textColorPrimary, -1);
    }

    public static int getAccentColor(Context themed, int fallback) {
        // Reads textColorSecondary; the caller chooses the colour used when the theme leaves it
        // undefined.
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        // The array holds only the requested attribute, so index 0 is that attribute.
        int color = a.getColor(0, fallback);
        // The colour is read before recycling, because the array must not be used after recycle.
        a.recycle();
        return color;
    }
}
