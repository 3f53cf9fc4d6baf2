/*
 * Holds only the activity and no audio item, because the fixed string resource
 * unable_to_get_track_info is shown whatever track failed.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio271983_TrackInfoErrorRunnable implements Runnable {
    final Audio271983 activity;

    Audio271983_TrackInfoErrorRunnable(Audio271983 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A Toast needs a Looper thread, so this must run on the UI thread.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
