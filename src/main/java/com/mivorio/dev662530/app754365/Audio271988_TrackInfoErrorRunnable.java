package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271988_TrackInfoErrorRunnable implements Runnable {
    final Audio271988 this$0;
    
    Audio271988_TrackInfoErrorRunnable(Audio271988 audio271988) {
        this$0 = audio271988;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the message is not hidden
        // behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
