/*
 * Packs the failure report for one Audio271683 track-info request into a Runnable, so it can be
 * posted to a thread that is able to show toasts.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271683_TrackInfoErrorRunnable implements Runnable {
	final Audio271683 activity;
	
	Audio271683_TrackInfoErrorRunnable(final Audio271683 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
