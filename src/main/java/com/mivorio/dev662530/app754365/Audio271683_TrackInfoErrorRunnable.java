package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271683_TrackInfoErrorRunnable implements Runnable {
	final Audio271683 this$0;
	
	Audio271683_TrackInfoErrorRunnable(final Audio271683 audio271683) {
		this$0 = audio271683;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
