package com.mivorio.dev662530.app754365;

import android.os.AsyncTask;

/**
 * The task a screen keeps while it gets a track's info (the tags of a file or the status of a
 * live stream), so that it can cancel it. P is what execute takes, R what the listener gets on
 * the UI thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
