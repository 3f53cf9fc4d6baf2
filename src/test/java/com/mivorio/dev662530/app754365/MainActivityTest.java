/*
 * Checks the home screen's list and menu. The list must hold one entry per name in
 * activity_000_classes with the store entry last. The store entry must send a market link for this
 * package, and the first toolbar menu item must open PodcastPreferences.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ListView list = (ListView) home.findViewById(R.id.list);

    /**
     * Clicks each entry whose text matches the title; the result is null when none matches or
     * nothing was started.
     */
    private Intent open(String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void listsEveryEntryByItsTitle() {
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getCount());
        // The entry for the last class name must be the store entry, compared by title.
        assertEquals(home.getString(R.string.Market231294_activity_title), list.getItemAtPosition(classes.length - 1));
    }

    @Test
    public void storeEntrySendsTheStoreLink() {
        Intent sent = open(home.getString(R.string.Market231294_activity_title));
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), sent.getDataString());
    }

    @Test
    public void preferencesMenuOpensTheSettingsScreen() {
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        home.onOptionsItemSelected(toolbar.getMenu().getItem(0));
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), sent.getComponent().getClassName());
    }
}
