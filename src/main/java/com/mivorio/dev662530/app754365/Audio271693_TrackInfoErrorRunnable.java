/*
 * Failure path for Audio271693's track info request: it closes dialog 3 and shows a long toast,
 * with the activity as Toast context.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271693_TrackInfoErrorRunnable implements Runnable {
    final Audio271693 audio;

    Audio271693_TrackInfoErrorRunnable(Audio271693 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
