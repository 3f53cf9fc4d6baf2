/*
 * Wraps one File.delete call in an AsyncTask so the disk work leaves the main thread, then hands
 * the result to the callback in onPostExecute.
 */
package com.mivorio.dev662530.app754365;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells its callback on the main thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleteFinished(boolean result);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and the result is false when the file is absent or can't be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteFinished(result);
    }
}
