package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271966_TrackInfoErrorRunnable implements Runnable
{

    final Audio271966 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio271966_TrackInfoErrorRunnable(Audio271966 audio271966)
    {
        this$0 = audio271966;
    }
}
