/*
 * Reads media tags from a bundled file off the UI thread with MediaMetadataRetriever. The result,
 * or null on failure, goes to a TrackInfoListener on the UI thread.
 */
package com.mivorio.dev662530.app754365;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file: execute takes its AssetFileDescriptor, which the task closes.
 * The listener gets them on the UI thread, or null when the file can't be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out this asset's bytes inside the file the descriptor
            // points into, so the whole file must not be read from its start.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Cleanup runs after both success and failure, so the caller must not reuse the
                // descriptor after execute.
                files[0].close();
                retriever.release();
            } catch (IOException ignored) {
                // the tags are read already; a failed close changes nothing for the listener
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
