package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio271989 activity;

    TrackInfoErrorRunnable(Audio271989 audio271989) {
        activity = audio271989;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        // This only removes dialog 3 and reports the failure with a long toast. No track info
        // fields change.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
