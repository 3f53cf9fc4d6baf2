package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio274338 audio;

    TrackInfoErrorRunnable(Audio274338 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Must run on a thread with a Looper, such as the UI thread, because Toast.makeText
        // requires one.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
