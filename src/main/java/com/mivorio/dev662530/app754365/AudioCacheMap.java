/*
 * Keeps the download state of audio tracks, keyed by track URL, and turns a URL into its cache
 * file name and path. Setters create entries on demand and tell one listener when a state changes.
 * Readers never add entries. The same five fields per entry are written in one order to a data
 * stream for the file, and to a Parcel for intents. Each reader must mirror that order exactly.
 */
package com.mivorio.dev662530.app754365;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev662530.app754365.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URL. Downloads go to one folder on the external
 * storage, each under a name made from its URL. The map travels to and from AudioCacheLoader and
 * AudioCacheSaver as a Parcelable, and they keep it in a file with write and read.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {
    /** Stands for "no map": AudioCacheService replaces it with a new one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the track URL string. Entries appear only through entry, so a URL that was only
     * looked up is never stored.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Used only by setStatus. It is neither written nor parceled, so a map rebuilt by read or
     * CREATOR has no listener.
     */
    private CacheStatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create. Every setter goes through it, so setting any field for a new URL adds that
     * URL to the map.
     */
    private synchronized CacheItem entry(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = new CacheItem();
            items.put(file, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String file) {
        CacheItem item = items.get(file);
        // An unknown URL gets the shared empty item instead of a new entry, so lookups leave
        // contains false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev662530.app754365/cache/audio").getPath();
    }

    @Override
    public synchronized boolean contains(String file) {
        return items.containsKey(file);
    }

    @Override
    public boolean isCached(String file) {
        return getItem(file).downloaded;
    }

    @Override
    public CacheState getStatus(String file) {
        return getItem(file).state;
    }

    @Override
    public String getFilePath(String file) {
        return getItem(file).path;
    }

    /** The URL's file name, after its hash so that files of the same name at two URLs differ. */
    @Override
    public String getFileName(String file) {
        // Example: for a URL ending in /song.mp3, the name is the hex of the URL's
        // String.hashCode, then an underscore, then the name URLUtil.guessFileName makes from the
        // URL.
        return Integer.toHexString(file.hashCode()) + "_" + URLUtil.guessFileName(file, null, null);
    }

    @Override
    public String getTempPath(String file) {
        // AudioService checks this same path to decide whether a track plays from the cache.
        return new File(getCacheDirectory(), getFileName(file)).getPath();
    }

    @Override
    public void setStatusListener(CacheStatusListener l) {
        statusListener = l;
    }

    @Override
    public void setProgress(String file, int progress) {
        entry(file).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String file, int progress, CacheState status) {
        // Progress is set before status, so a listener called by setStatus already sees the new
        // progress.
        setProgress(file, progress);
        setStatus(file, status);
    }

    @Override
    public void setStatus(String file, CacheState status) {
        CacheItem item = entry(file);
        // Setting the state it already has does nothing, so the listener hears each real change
        // once. The call runs on the caller's thread.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    }

    @Override
    public void setPath(String file, String path) {
        entry(file).path = path;
    }

    @Override
    public void setDownloaded(String file, boolean downloaded) {
        entry(file).downloaded = downloaded;
    }

    /** Writes the entries for read (the file format of AudioCacheSaver and AudioCacheLoader). */
    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: a count, then per entry the URL, path, progress, state name and downloaded flag.
        // read must take them in this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The count runs down to zero, so a count of zero or less gives an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            // The state is stored by name, so renaming a CacheState constant makes older files
            // fail here with IllegalArgumentException.
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Same order as write, with the flag sent as 1 or 0 because Parcel is given an int.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.path);
            out.writeInt(item.progress);
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Must read in the order writeToParcel wrote. A count of zero or less gives an empty
            // map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.state = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
