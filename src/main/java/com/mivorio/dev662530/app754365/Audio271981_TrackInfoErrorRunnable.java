/*
 * Failure task that closes dialog 3 on the owner activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271981_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio271981 owner;
	

	Audio271981_TrackInfoErrorRunnable(Audio271981 owner) 
	{
		this.owner = owner;
	}
	
	
	@Override
	public void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
