/*
 * Failure task that closes dialog 3 on the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271982_TrackInfoErrorRunnable implements Runnable {
	Audio271982_TrackInfoErrorRunnable(Audio271982 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio271982 activity;
}
