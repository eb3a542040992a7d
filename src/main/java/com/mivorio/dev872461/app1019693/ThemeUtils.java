package com.mivorio.dev872461.app1019693;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the activity theme and from the toolbar theme it names.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the activity theme points to, or 0 when it is not set. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    public static Resources.Theme obtainTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The theme's primary text colour, the colour of active controls. */
    public static int getPrimaryColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The theme's secondary text colour for inactive controls, or the given colour without one. */
    public static int getSecondaryColor(Resources.Theme theme, int color) {
        return color(theme, android.R.attr.textColorSecondary, color);
    }

    public static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
