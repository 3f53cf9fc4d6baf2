package com.mivorio.dev662530.app754365;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen and hands it to the preference manager. The manager field is
     * only set once super.onCreate has run, so calling this earlier throws.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            // Inflate the preference screen and attach it to the preference manager
            PreferenceScreen preferenceScreen = this.a_4.a(this.d_3, b());
            PreferenceManager preferenceManager = this.a_4;
            boolean screenChanged;
            // The screens are swapped only when the inflated screen differs from the current one.
            // The old screen gets l() before it is replaced.
            if (preferenceScreen != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = preferenceScreen;
                screenChanged = true;
            } else {
                screenChanged = false;
            }

            // Message 1 is queued only for a new non-null screen. The hasMessages check keeps more
            // than one copy from being queued at a time.
            if (screenChanged && preferenceScreen != null) {
                this.b = true;
                if (this.c_3 && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

            // Find the ListPreference from the inflated preference
            playModePreference = (ListPreference) this.b().b("DEFAULT_PLAY_MODE");
        }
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
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // Register for preference changes to get another notification when play mode is changed by the user
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (appPreferences != null) {
            appPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Update summary as the selected list value
        Preference connectionPref = a(key);
        if (connectionPref instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) connectionPref;
            listPreference.a(listPreference.f());
        }
    }
}
