package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271965_TrackInfoErrorRunnable implements Runnable
{
	final Audio271965 this$0;
	
	Audio271965_TrackInfoErrorRunnable(final Audio271965 paramAudio271965) {
		super();
		this$0 = paramAudio271965;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of track info.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
