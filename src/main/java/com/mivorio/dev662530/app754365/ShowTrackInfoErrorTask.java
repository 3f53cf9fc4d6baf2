/*
 * Runnable that removes dialog 3 from Audio271967 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {

	final Audio271967 outer;
	
	ShowTrackInfoErrorTask( final Audio271967 outer ) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
