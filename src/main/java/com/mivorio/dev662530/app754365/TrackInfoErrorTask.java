/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio271687 owner;
	
	TrackInfoErrorTask(Audio271687 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
