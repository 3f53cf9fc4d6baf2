package com.mivorio.dev662530.app754365;

/**
 * Gets the tags that an AssetInfoTask or a FileMetadataTask read, on the UI thread.
 */
interface TrackInfoListener {
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
