/*
 * Failure path of a track info request: it closes the progress dialog and shows a long toast. The
 * activity is the Toast context, and no track info field is touched.
 */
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
        audio.removeDialog(Audio271689.DIALOG_GETTING_TRACK_INFO);
        // DIALOG_GETTING_TRACK_INFO is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
