/*
 * Static helpers that resolve attributes of a context's theme to resource ids or colours, and that
 * wrap a context in another theme. Each lookup obtains a one-entry TypedArray for the attribute
 * and reads index 0. It then recycles the array in a finally block, so the array is returned even
 * when the read throws.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads values from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points to, or 0 when it is not set. */
    public static int getResourceAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context with the given theme (a style resource) laid over its own. */
    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Returns 0 when the theme sets no primary text colour, because it goes through getColorAttr's
     * fallback.
     */
    public static int getPrimaryTextColor(Context context) {
        return getColorAttr(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour attribute of the context's theme (a colour state list gives its default colour); 0 when not set. */
    public static int getColorAttr(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * Shared by getSecondaryColor and getColorAttr; the fallback is returned when the attribute is
     * missing from the theme.
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
