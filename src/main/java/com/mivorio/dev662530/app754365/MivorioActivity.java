/*
 * Gives every screen of the app the same start. onCreate asks the subclass for its layout, then,
 * when the toolbar is enabled, makes the toolbar the action bar and shows the up arrow if the home
 * screen is reachable. Choosing up starts the app's launch activity with CLEAR_TOP and finishes
 * this screen. onStop reports each stop to ActivityLifecycle.
 */
package com.mivorio.dev662530.app754365;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens (the audio playlists and the web page): sets the screen's layout,
 * its toolbar as the action bar, and takes up navigation back to the home screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /**
     * When false, onCreate sets no action bar, so the up arrow never shows.
     */
    protected abstract boolean isToolbarEnabled();

    /** Whether up in the toolbar goes back to the home screen. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** The class names of the home screen's entries. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called with the toolbar's background and text colours once they are picked from the
     * screen's art; -1 means none. No colours are picked here, so it is not called.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which would otherwise find no toolbar in the empty
        // window.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                // getSupportActionBar is not null here because setSupportActionBar has just set
                // it.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own menu, so that the menu shows.
     * The base adds no items of its own, so addBaseItems (false at every caller) changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The launch intent opens the home screen. CLEAR_TOP removes the screens above it in
            // the task when it is already running, so up returns to it rather than stacking a new
            // copy.
            Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Finishing this screen too keeps back from returning to it.
            finish();
            return true;
        }
        // Other items, and up when the parent isn't reachable, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifecycle.onActivityStopped(this);
    }

    /** Checks that the screens share, e.g. whether a screen's theme is of a kind. */
    public static class ActivityHelper {

        /**
         * Whether the activity's theme is of the given kind, which makes its parent reachable:
         * "material" is a Material Design (AppCompat) theme, one that gives the toolbar its
         * colorPrimary.
         */
        public boolean isReachable(Activity activity, String themeKind) {
            // resolveAttribute is true only when the theme defines colorPrimary, and any other
            // kind is never reachable.
            return "material".equals(themeKind)
                    && activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
