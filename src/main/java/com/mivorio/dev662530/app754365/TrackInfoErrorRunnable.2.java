package com.mivorio.dev662530.app754365;

import android.widget.Toast;

/**
 * Tells the user that the track information could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	/**
	 * The activity that requested the track information.
	 */
	final Audio271692 audio;
	
	/**
	 * TrackInfoErrorRunnable constructor.
	 * @param audio2 the activity that requested the track information.
	 */
	TrackInfoErrorRunnable(Audio271692 audio2) {
		audio = audio2;
	}
	
	/**
	 * Removes the loading dialog and shows a message to the user.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast appears, so it does not stay open behind the
		// message.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
