/*
 * Runnable for a failed track-info fetch on Audio271968: it removes progress dialog 3 and shows a
 * long toast saying no track info could be obtained.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271968_TrackInfoErrorRunnable
        implements Runnable {
    final Audio271968 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 and reports the failure.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio271968_TrackInfoErrorRunnable(Audio271968 audio) {
        owner = audio;
    }
}
