/*
 * Hosts the podcast settings screen and gives other code a static read of the saved default play
 * mode. onCreate inflates the layout, places a new PodcastPreferencesFragment into the content
 * container, and sets the toolbar up as an action bar with an up button. getDefaultPlayMode reads
 * the "DEFAULT_PLAY_MODE" string from the default shared preferences and turns it into a
 * PlayerType, with STREAM as the fallback. onStop passes the stop on to ActivityLifecycle.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType defaultMode = PlayerType.STREAM;

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (appPreferences != null) {
            // When nothing is stored, the default is STREAM's own name, so the valueOf below
            // yields STREAM.
            String sNetworkMode = appPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            // valueOf is case-sensitive and throws IllegalArgumentException for any string that is
            // not exactly a PlayerType constant name.
            defaultMode = PlayerType.valueOf(sNetworkMode);
        }
        return defaultMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace removes whatever fragments the container holds before it adds the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, getSupportActionBar falls back to the theme's action bar,
        // which may be null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // set up the ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home finishes the activity, but the item still goes to super, whose result is
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop, so the activity has already stopped when ActivityLifecycle is
        // told.
        ActivityLifecycle.onActivityStopped(this);
    }

}
