/*
 * Holds a stop hook that accepts any screen and does nothing with it.
 */
package com.mivorio.dev662530.app754365;

import android.app.Activity;

/**
 * Told when a screen stops. The app keeps no analytics, so nothing is recorded.
 */
public final class ActivityLifecycle {

    private ActivityLifecycle() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
