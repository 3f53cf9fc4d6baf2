/*
 * Opens a MediaMetadataRetriever on a background thread, turns it into a TrackInfo and hands the
 * result to the listener on the UI thread.
 */
package com.mivorio.dev662530.app754365;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file: execute takes its path or URL. The listener gets them on the UI
 * thread, or null when the file can't be read.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            // The TrackInfo is built before finally runs, so its tags are read while the retriever
            // is still open.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // the tags are read already; a failed release changes nothing for the listener
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
