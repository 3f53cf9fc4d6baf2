/*
 * Runnable holding only the Audio271965 activity; its run replaces the waiting dialog with the
 * unable_to_get_track_info toast, using that class's DIALOG_WAITING id.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271965_TrackInfoErrorRunnable implements Runnable
{
	final Audio271965 activity;
	
	Audio271965_TrackInfoErrorRunnable(final Audio271965 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Closes the waiting dialog and shows a long toast in place of track info.
		activity.removeDialog(Audio271965.DIALOG_WAITING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
