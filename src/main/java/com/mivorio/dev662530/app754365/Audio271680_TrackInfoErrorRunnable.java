/*
 * Wraps the failure report for one Audio271680 track-info request in a Runnable, so it can be
 * posted to a thread that is able to show toasts.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271680_TrackInfoErrorRunnable implements Runnable
{
	final Audio271680 outer;
	
	Audio271680_TrackInfoErrorRunnable(Audio271680 activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and tells the user that track info could not be fetched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
