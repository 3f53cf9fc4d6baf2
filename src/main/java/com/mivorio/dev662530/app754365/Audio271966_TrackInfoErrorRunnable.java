/*
 * Runnable for a failed track-info fetch: it dismisses progress dialog 3 on the activity and shows
 * a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271966_TrackInfoErrorRunnable implements Runnable
{

    final Audio271966 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio271966_TrackInfoErrorRunnable(Audio271966 activity)
    {
        this.activity = activity;
    }
}
