/*
 * Holds one cache entry's mutable fields, which the code keeping the cache map reads and writes
 * directly.
 */
package com.mivorio.dev662530.app754365;

/**
 * One entry of the audio cache map, keyed by the track's URL: where its file is, whether the
 * file is downloaded, its state and its playback progress.
 */
public class CacheItem {
    /** The entry's state; it travels by name in AudioCacheService's STATUS_CHANGE broadcast. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * A fresh entry is NONE, not downloaded, with an empty path and progress 0, and empty()
     * returns exactly that.
     */
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /** A new entry for a track the cache doesn't hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
