package com.ixlerel.dev2092.app97370;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads resources and colours from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that applies the given theme over the context's own. */
    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, the colour of active controls. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, the colour of inactive controls. */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour attribute of the theme, 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
