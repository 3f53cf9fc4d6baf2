/*
 * Reads theme attributes in two ways. resolveAttr and resolveColor use Theme.resolveAttribute,
 * while the text-colour getters use obtainStyledAttributes, which also reduces a colour state list
 * to its default colour. Wrapping a context with getThemedContext makes the getters read the
 * overlay's values ahead of the base theme's.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme and from the toolbar's theme overlay (?attr/toolbar_theme),
 * whose text colours the screens give their controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it is not set. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at another attribute
        // yields the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the context's theme gives. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // When the attribute is missing, resolveAttribute returns false and data stays 0 from the
        // fresh TypedValue, which is a fully transparent colour.
        return value.data;
    }

    /** The context with a theme (overlay) applied on top of its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themedContext) {
        return readColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary (dimmed) text colour, or defaultColor when the theme has none. */
    public static int getSecondaryTextColor(Context themedContext, int defaultColor) {
        return readColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int readColor(Context themedContext, int attr, int defaultColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        // recycle hands the array back for reuse, so the colour has to be read first.
        a.recycle();
        return color;
    }
}
