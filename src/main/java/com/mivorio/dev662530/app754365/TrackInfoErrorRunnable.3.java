package com.mivorio.dev662530.app754365;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info could be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio271980 audio;
	
	TrackInfoErrorRunnable(Audio271980 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		// The long toast is the only report. No track info fields are changed.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
