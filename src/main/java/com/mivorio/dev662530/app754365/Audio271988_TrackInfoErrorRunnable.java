/*
 * Runs when track details could not be fetched. It closes the activity's dialog 3, then shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271988_TrackInfoErrorRunnable implements Runnable {
    final Audio271988 activity;
    
    Audio271988_TrackInfoErrorRunnable(Audio271988 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is closed first so the message is not hidden behind it.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
