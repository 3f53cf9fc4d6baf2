/*
 * Robolectric tests for the PodcastPreferences screen. Choosing a play mode writes its value to
 * the default shared preferences under DEFAULT_PLAY_MODE, and getDefaultPlayMode reads it back as
 * a PlayerType. The list shows the chosen entry as its summary, and the Up button finishes the
 * screen.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created and resumed
     * screen.
     */
    private final PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();

    @Test
    public void chosenPlayModeIsStoredAndShown() {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Index 0 is expected to be the STREAM entry.
        playMode.setValueIndex(0);
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals(screen.getString(R.string.play_mode_stream), playMode.getSummary().toString());
    }

    @Test
    public void upClosesTheScreen() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
