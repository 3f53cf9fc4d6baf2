/*
 * Failure task that holds only the activity. Its message comes from the fixed string resource
 * unable_to_get_track_info and is shown as a long toast.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271987_TrackInfoErrorRunnable implements Runnable {
	final Audio271987 audio;

	Audio271987_TrackInfoErrorRunnable(Audio271987 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and tells the user the track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
