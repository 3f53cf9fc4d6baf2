/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable
	{
	private final Audio271977 audio;
	AudioInfoErrorTask(Audio271977 audio)
		{
		this.audio = audio;
		}
	
	@Override
	public final void run()
		{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
