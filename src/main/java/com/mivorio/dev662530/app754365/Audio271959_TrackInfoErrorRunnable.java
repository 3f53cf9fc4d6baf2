/*
 * Reports a failed track-info fetch on Audio271959 by removing dialog 3 and showing a long toast
 * with the unable_to_get_track_info text.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271959_TrackInfoErrorRunnable implements Runnable
{
	final Audio271959 activity;

	Audio271959_TrackInfoErrorRunnable(Audio271959 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
