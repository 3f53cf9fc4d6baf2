package com.mivorio.dev662530.app754365;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen; the manager that inflates it is only set once super.onCreate
     * has run.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Find the ListPreference from the inflated preference
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister for preference changes
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (appPreferences != null) {
            appPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set summary as current play mode value
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        // Register for preference changes to get another notification when play mode is changed by the user
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (appPreferences != null) {
            appPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Update summary as the selected list value
        Preference connectionPref = findPreference(key);
        if (connectionPref instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) connectionPref;
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
