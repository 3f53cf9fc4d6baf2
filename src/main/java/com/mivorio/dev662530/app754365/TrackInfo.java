/*
 * Copies four tag strings from a MediaMetadataRetriever at construction. The retriever must
 * already have its data source set, and it is not kept afterwards.
 */
package com.mivorio.dev662530.app754365;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album, year and genre, each null where the file has none.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the raw tag string and is never parsed into a number.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
