/*
 * Removes dialog 3 from Audio271964 and shows the unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271964_TrackInfoErrorRunnable implements Runnable {
	final Audio271964 activity;
		  
	Audio271964_TrackInfoErrorRunnable(Audio271964 activity) {
		this.activity = activity;
	}
		
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	        
	}
}
