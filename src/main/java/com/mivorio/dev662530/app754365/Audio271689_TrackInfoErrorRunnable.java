package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271689_TrackInfoErrorRunnable
implements Runnable
{
    final Audio271689 audio;

    Audio271689_TrackInfoErrorRunnable(Audio271689 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
