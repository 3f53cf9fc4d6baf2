/*
 * Checks that Market231294.runIntent picks a link some activity can open. With checkActivities on,
 * starting an intent that no installed filter accepts fails, so installViewer registers a viewer
 * for a single URL scheme to decide which link can open.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market231294Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers one activity that takes ACTION_VIEW with the default category for the given
     * scheme, so only links of that scheme resolve.
     */
    private void installViewer(String scheme) {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void opensTheStoreAppFromANewTask() {
        shadowOf(app).checkActivities(true);
        installViewer("market");
        new Market231294().runIntent(app);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), sent.getData());
        // The store link must be started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void fallsBackToTheWebStoreWhenNoAppTakesTheLink() {
        shadowOf(app).checkActivities(true);
        installViewer("http");
        // With only http viewable, the market link has no handler, so runIntent must fall back to
        // the web store page for the same package.
        new Market231294().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
