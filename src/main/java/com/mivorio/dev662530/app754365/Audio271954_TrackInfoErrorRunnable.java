package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271954_TrackInfoErrorRunnable
implements Runnable {
    final /* synthetic */ Audio271954
    this$0;
    Audio271954_TrackInfoErrorRunnable(Audio271954 audio271954) {
        this.this$0 = audio271954;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is closed first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
