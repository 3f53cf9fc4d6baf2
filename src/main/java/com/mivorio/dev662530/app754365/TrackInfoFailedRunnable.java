package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio271974 audio;

    TrackInfoFailedRunnable(Audio271974 app) {
        audio = app;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
