/*
 * Error path for Audio271694's track info request: it removes dialog 3 and shows a long toast,
 * with the activity as Toast context.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271694_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio271694 outer;

	Audio271694_TrackInfoErrorRunnable(Audio271694 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		// This path shows only a toast. No track info is set and dialog 2 is not shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
