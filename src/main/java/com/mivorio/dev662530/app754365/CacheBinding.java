/*
 * Declares the operations on the audio cache map, keyed throughout by the track's URL. It has
 * lookups of an entry's item, state, file path and name, and setters for an entry's state,
 * progress, path and downloaded flag. One listener can be set to hear of state changes, and the
 * screens bound to the cache service reach the cache through this type.
 */
package com.mivorio.dev662530.app754365;

import com.mivorio.dev662530.app754365.CacheItem.CacheState;

/**
 * The audio cache, keyed by each track's URL: AudioCacheMap holds it, and AudioCacheService hands
 * it to the screens that bind to it. A setter adds the entry when the cache doesn't hold it yet.
 */
public interface CacheBinding {
    /** Told of each change of an entry's state. */
    interface CacheStatusListener {
        void onStatusChanged(String file, CacheState status);
    }

    CacheItem getItem(String file);

    String getCacheDirectory();

    boolean contains(String file);

    boolean isCached(String file);

    CacheState getStatus(String file);

    /** The path of the entry's file, "" when it has none. */
    String getFilePath(String file);

    String getFileName(String file);

    /** The path in the cache directory that a download of the URL goes to. */
    String getTempPath(String file);

    void setStatusListener(CacheStatusListener l);

    void setProgress(String file, int progress);

    void setProgressAndStatus(String file, int progress, CacheState status);

    void setStatus(String file, CacheState status);

    void setPath(String file, String path);

    void setDownloaded(String file, boolean downloaded);
}
