/*
 * Run on the owner activity, it removes dialog 3 and shows the unable_to_get_track_info message as
 * a long toast.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271985ErrorRunnable implements Runnable {
	final Audio271985 owner;
	
	Audio271985ErrorRunnable(Audio271985 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
