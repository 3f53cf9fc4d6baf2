/*
 * Failure task bound to an Audio271984 owner. When run, it closes dialog 3 and shows a long toast
 * from the unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271984_TrackInfoErrorRunnable implements Runnable {
	final Audio271984 owner;
	Audio271984_TrackInfoErrorRunnable(Audio271984 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3, then tells the user the track info is unavailable.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
