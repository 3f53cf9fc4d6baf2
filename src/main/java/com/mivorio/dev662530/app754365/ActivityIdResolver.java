package com.mivorio.dev662530.app754365;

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
}
