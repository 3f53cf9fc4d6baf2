package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271982_TrackInfoErrorRunnable implements Runnable {
	Audio271982_TrackInfoErrorRunnable(Audio271982 audio271982) {
		this$0 = audio271982;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio271982 this$0;
}
