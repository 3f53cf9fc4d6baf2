/*
 * Maps a screen to its position in the resource array of home screen class names, and maps a
 * position back to a title. The position comes from searching that array for the screen's class
 * name. The title comes from a string resource named after the class's simple name.
 */
package com.mivorio.dev662530.app754365;

import android.app.Activity;

import java.util.Arrays;

/**
 * Tells which of the home screen's entries a screen is.
 */
public final class ActivityIdResolver {

    private ActivityIdResolver() {
    }

    /** The screen's position among the home screen's entries, or -1 when it is not one of them. */
    public static int resolve(MivorioActivity activity) {
        return Arrays.asList(activity.getParentClassNamesArray()).indexOf(activity.getClass().getName());
    }

    /**
     * The title of the home screen's entry at a position, or the screen's own title when the
     * position is -1.
     */
    public static String resolve(Activity activity, int position) {
        if (position < 0) {
            return activity.getTitle().toString();
        }
        String className = activity.getResources().getStringArray(R.array.activity_000_classes)[position];
        // For example, a class name "a.b.Foo" gives "Foo", which is looked up as the string
        // resource Foo_activity_title.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        return activity.getString(activity.getResources().getIdentifier(simpleName + "_activity_title", "string", activity.getPackageName()));
    }
}
