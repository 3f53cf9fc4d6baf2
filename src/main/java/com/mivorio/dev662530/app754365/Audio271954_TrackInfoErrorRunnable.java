/*
 * Error path for Audio271954: it removes dialog 3 and shows a long toast, with the activity as
 * Toast context. No track info state changes.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271954_TrackInfoErrorRunnable
implements Runnable {
    final Audio271954
    activity;
    Audio271954_TrackInfoErrorRunnable(Audio271954 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
