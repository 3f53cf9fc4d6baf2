package com.mivorio.dev662530.app754365;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No info dialog is opened.
 */
final class ShowTrackInfoErrorTask implements Runnable {

    final Audio271969 activity;

    ShowTrackInfoErrorTask(Audio271969 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
