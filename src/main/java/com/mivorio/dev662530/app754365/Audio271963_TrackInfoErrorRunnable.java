/*
 * Removes dialog 3 from Audio271963 and shows the unable_to_get_track_info text as a long toast
 * instead.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271963_TrackInfoErrorRunnable implements Runnable {
	final Audio271963 audio;
	
	Audio271963_TrackInfoErrorRunnable(Audio271963 app) {
		this.audio = app;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Toast needs a thread with a Looper, so this must run on the UI thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
