/*
 * Holds an ordered list of AudioItems with a current index, and moves through it with advance and
 * previous. The moves follow either list order or a stored shuffled order, and honour the repeat
 * mode. PlaylistExpander gathers the tracks from resource arrays, fetching RSS feeds for feed
 * entries, then builds the Playlist with its descriptive fields. PlaylistLoader writes part of a
 * Playlist to a private JSON file and reads it back. The public fields are plain data copied
 * between these three; only items, currentIndex and order are guarded by methods.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a repeat mode and a shuffle mode. The screens build one
 * from their track arrays with a PlaylistExpander; the playlist managers expand its podcast feeds
 * and keep it in a file with a PlaylistLoader.
 */
public class Playlist {
    /**
     * OFF stops after the last track and holds at the first going back. ONE_TRACK replays a track
     * that ended, while manual moves still go on. ALL_TRACKS wraps at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes advance and previous follow the stored random order instead of list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Carried by PlaylistExpander.source; build does not copy it into the Playlist.
     */
    public enum PlaylistSource { AUTOMATIC }

    /** The key the screen gave its playlist, e.g. "Audio271691/playlist_754365_662530_271691". */
    public String id;
    /** The assets folder of the bundled tracks (the key). */
    public String folder;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    /** Details that the playlist managers carry over when they expand the playlist. */
    public int flags;
    public long lastModified;
    public long maxAge;
    public String resourceTag;
    public int version;
    public String album;
    public String genre;
    public String group;
    public String type;
    public String date;
    public String copyright;
    public String options;
    public String attributes;
    public String properties;
    public String extras;
    public String urlRaw;
    public String titleSource;
    public String idPrefix;
    public String idSuffix;
    public String titlePrefix;
    public String titleSuffix;
    public String metadata;
    public String settings;
    /** The position in the current track, in milliseconds. */
    public int currentPosition;
    public int countTracks;
    public int sortOrder;
    public String audioBaseUrl;
    public String audioUrl;
    public String caption;
    public int maxTracks;
    public String fileName;
    public String extraData;
    public String directoryPath;
    public boolean filterByTrackTypes;
    public String skippedFilesPath;
    public boolean skipMissingFiles;
    public long createdTime;
    public String sourceUrl;
    public String category;
    public String ownerId;
    public long loadedAt;
    public long lastSaved;
    public int startIndex;
    public int stepSize;
    public int endIndex;
    public int timeout;
    public String year;
    /** The screen that shows this playlist (its class name). */
    public String className;
    /**
     * A new playlist starts with no repeat, in list order, and stopped.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by PlaylistLoader, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor is kept, not copied. build and load each pass a new list,
     * so no caller keeps a hold on it.
     */
    private final List<AudioItem> items;
    /**
     * Kept at -1 or a valid index: setCurrentIndex rejects other values, and advance and previous
     * take theirs from the play order.
     */
    private int currentIndex = -1;
    /** The shuffled play order (item indexes), made by shuffle(). */
    private List<Integer> order;

    /**
     * folder starts equal to the key, and PlaylistLoader overwrites it with the saved value, null
     * when the file has none.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = items;
    }

    /**
     * Whether the playlist has a podcast feed to expand, so the screen loads the manager's saved
     * copy instead of building it from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesArrayRes);
        // Only rows present in both arrays count: five types and three files check just the first
        // three types.
        int count = Math.min(types.length, r.getStringArray(trackFilesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare lists; the comparisons keep no state to prepare. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the item at index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current index, -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; -1 means none, other invalid indexes are ignored. */
    public void setCurrentIndex(int index) {
        // With three items, 2 sets the index, -1 clears it, and 3 or -5 leave it as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether the row at index is the current track. */
    public boolean isCurrentIndex(int index) {
        // False for every row while no track is current, since -1 is never valid.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this address, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when two rows share an address.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end it wraps around unless repeat is OFF, in
     * which case no track is current. A track that ended is played again with repeat ONE_TRACK.
     */
    public void advance(AdvanceReason reason) {
        // An empty playlist has no order to follow, so nothing changes.
        if (items.isEmpty()) {
            return;
        }
        // A track that ended under ONE_TRACK stays current so it plays again. A manual advance
        // still moves, and so does any advance when no track is current.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        List<Integer> playOrder = playOrder();
        // With no current track indexOf gives -1, so next is 0 and play starts at the first track
        // of the order.
        int next = playOrder.indexOf(currentIndex) + 1;
        // Past the last position: with three tracks in list order and track 2 current, next is 3.
        // It becomes -1 when repeat is OFF and 0 otherwise.
        if (next == items.size()) {
            next = repeatMode == RepeatMode.OFF ? -1 : 0;
        }
        // next is a position in the play order and is turned back into an item index: with order
        // [2, 0, 1] and track 0 current, position 2 gives track 1.
        currentIndex = next == -1 ? -1 : playOrder.get(next);
    }

    /**
     * Moves to the previous track in play order. Before the first it wraps to the last unless
     * repeat is OFF, in which case it stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> playOrder = playOrder();
        // With no current track indexOf gives -1, so previous is -2 and the check below picks the
        // first or last position.
        int previous = playOrder.indexOf(currentIndex) - 1;
        if (previous < 0) {
            // OFF holds at the first position, so previous on the first track keeps it. The other
            // modes jump to the last position.
            previous = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentIndex = playOrder.get(previous);
    }

    /** Makes a new random play order that begins with the current track. */
    public void shuffle() {
        // Starts from list order so every index appears exactly once.
        List<Integer> newOrder = sequence();
        Collections.shuffle(newOrder);
        // With the current track first, advancing from it visits every other track before the
        // order ends. With no current track, the order stays fully random.
        if (currentIndex != -1) {
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /**
     * List order is rebuilt on every call. A shuffled order is reused so advance and previous
     * agree, and made anew when missing or when its length differs from the items.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return sequence();
        }
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return order;
    }

    private List<Integer> sequence() {
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Whether other is the same playlist (the same key), maybe another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether other is the same playlist with the same tracks in the same rows. */
    public boolean matches(Object other) {
        // Takes Object but is not equals. It checks the key first, then the size, then each row in
        // turn with AudioItem.isSameTrack.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether other has the same tracks and plays them in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Calling playOrder on both sides may make and store a shuffled order for either playlist
        // when it has none. Two shuffled copies match only if their stored orders are equal.
        return matches(other) && playOrder().equals(other.playOrder());
    }

    /**
     * Builds a playlist: on the screens from their four track arrays (withTracks), in the playlist
     * managers from the arrays with each podcast feed fetched and replaced by its episodes
     * (expand).
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand starts, RUNNING during it, then DONE, or CANCELLED once cancel()
         * has been called.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The playlist's key, also the assets folder of its bundled tracks. */
        public String key;
        /**
         * These fields mirror Playlist's fields of the same names, and build copies each one
         * across.
         */
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public int flags;
        public long lastModified;
        public long maxAge;
        public String resourceTag;
        public int version;
        public String album;
        public String genre;
        public String group;
        public String type;
        public String date;
        public String copyright;
        public String options;
        public String attributes;
        public String properties;
        public String extras;
        public String urlRaw;
        public String titleSource;
        public String idPrefix;
        public String idSuffix;
        public String titlePrefix;
        public String titleSuffix;
        public String metadata;
        public String settings;
        public int currentIndex = -1;
        public int currentPosition;
        public int countTracks;
        public int sortOrder;
        public String audioBaseUrl;
        public String audioUrl;
        public String caption;
        public int maxTracks;
        public String fileName;
        public String extraData;
        public String directoryPath;
        public boolean filterByTrackTypes;
        public String skippedFilesPath;
        public boolean skipMissingFiles;
        public long createdTime;
        public String sourceUrl;
        public String category;
        public String ownerId;
        public long loadedAt;
        public long lastSaved;
        public int startIndex;
        public int stepSize;
        public int endIndex;
        public int timeout;
        public String year;
        public String className;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Grows with each expand or withTracks call. build copies it, so later calls don't change
         * playlists already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that a cancel() from another thread is seen by the expand loop at its next
         * entry.
         */
        private volatile State state = State.PENDING;
        /**
         * Set by any feed that fails and never cleared, so build returns null for this expander
         * from then on.
         */
        private boolean failed;

        /**
         * Sets nothing: key stays null, so the built playlist's id is null and isSamePlaylist is
         * false for it.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays; the screens use it for lists with no feed. */
        public PlaylistExpander withTracks(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int trackTypesArrayRes) {
            // The arrays are passed in the order files, titles, descriptions, types, and row i of
            // each describes one track.
            Resources r = context.getResources();
            return expand(r.getStringArray(filesArrayRes), r.getStringArray(titlesArrayRes),
                    r.getStringArray(descriptionsArrayRes), r.getStringArray(trackTypesArrayRes));
        }

        /**
         * Adds one track per entry of the arrays; a feed entry is fetched over HTTP and adds one
         * downloadable track per enclosure. Runs on the caller's thread; cancel() stops it
         * between feeds.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // Cancellation is checked only before each entry, so a feed already being fetched
            // finishes first.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromWord(trackTypes[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // The loop goes on through the other entries; the failure shows only as
                        // build's null.
                        failed = true;
                    }
                } else {
                    // Plain entries keep their own type and take the array's title and
                    // description.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // CANCELLED is left in place so that build and isCancelled still see it.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read or the expansion was cancelled. */
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            // The Playlist constructor sets folder to the key as well.
            Playlist playlist = new Playlist(key, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.flags = flags;
            playlist.lastModified = lastModified;
            playlist.maxAge = maxAge;
            playlist.resourceTag = resourceTag;
            playlist.version = version;
            playlist.album = album;
            playlist.genre = genre;
            playlist.group = group;
            playlist.type = type;
            playlist.date = date;
            playlist.copyright = copyright;
            playlist.options = options;
            playlist.attributes = attributes;
            playlist.properties = properties;
            playlist.extras = extras;
            playlist.urlRaw = urlRaw;
            playlist.titleSource = titleSource;
            playlist.idPrefix = idPrefix;
            playlist.idSuffix = idSuffix;
            playlist.titlePrefix = titlePrefix;
            playlist.titleSuffix = titleSuffix;
            playlist.metadata = metadata;
            playlist.settings = settings;
            // Goes through setCurrentIndex, so an index outside the gathered tracks is dropped,
            // leaving no current track: 5 with three tracks gives -1.
            playlist.setCurrentIndex(currentIndex);
            playlist.currentPosition = currentPosition;
            playlist.countTracks = countTracks;
            playlist.sortOrder = sortOrder;
            playlist.audioBaseUrl = audioBaseUrl;
            playlist.audioUrl = audioUrl;
            playlist.caption = caption;
            playlist.maxTracks = maxTracks;
            playlist.fileName = fileName;
            playlist.extraData = extraData;
            playlist.directoryPath = directoryPath;
            playlist.filterByTrackTypes = filterByTrackTypes;
            playlist.skippedFilesPath = skippedFilesPath;
            playlist.skipMissingFiles = skipMissingFiles;
            playlist.createdTime = createdTime;
            playlist.sourceUrl = sourceUrl;
            playlist.category = category;
            playlist.ownerId = ownerId;
            playlist.loadedAt = loadedAt;
            playlist.lastSaved = lastSaved;
            playlist.startIndex = startIndex;
            playlist.stepSize = stepSize;
            playlist.endIndex = endIndex;
            playlist.timeout = timeout;
            playlist.year = year;
            playlist.className = className;
            // Only the modes are copied; the shuffled order itself is made later, on first use.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            // Takes effect at the next entry of a running expand, and makes build return null even
            // after DONE.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** The episodes of an RSS feed: one track per item with an enclosure. */
        static List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            // The request is made on the calling thread, which Android forbids on the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any status other than 200 throws with the code in the message, and expand then
                // marks the expansion failed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML itself.
                parser.setInput(connection.getInputStream(), null);
                // These hold the item being read. The channel's own title and description are read
                // into them too, but are cleared when the first item starts.
                String url = null, title = null, description = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Null for text and other events without a name, which the equals tests below
                    // reject.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        url = title = description = null;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name)) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && "title".equals(name)) {
                        // nextText moves the parser to the title's end tag, so the loop resumes
                        // after it.
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(name)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && url != null) {
                        // An item without an enclosure adds nothing; a missing title or
                        // description stays null.
                        episodes.add(new AudioItem(url, title, description, AudioItem.TrackType.DOWNLOAD));
                    }
                }
            } finally {
                // Disconnecting in finally also runs when parsing throws.
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, with the time it was saved, and
     * loads it back: load(context, file) reads the file, then read(context) gives the playlist.
     */
    public static class PlaylistLoader {
        /**
         * load moves from IDLE to LOADING, then LOADED or FAILED. save moves to SAVING, then SAVED
         * or FAILED. CANCELLED is only ever set from outside.
         */
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to cancel. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved (milliseconds since the epoch). */
        public long timestamp;

        /**
         * Set by the constructor for save, or by a successful load; a failed load leaves the
         * previous value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            InputStream in = context.openFileInput(fileName);
            try {
                // The whole file is read into memory before parsing.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Required keys are id, repeatMode, shuffleMode, currentIndex, timestamp and
                // tracks, plus each track's uri and type; the rest fall back to null.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // type must be a TrackType name as save writes it; an unknown name throws
                    // IllegalArgumentException, which is caught below.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.getString("id"), items);
                p.folder = json.optString("folder", null);
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.link = json.optString("link", null);
                p.className = json.optString("className", null);
                // valueOf throws IllegalArgumentException for a name that isn't a mode, which also
                // ends in FAILED.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // An index that doesn't fit the loaded tracks is dropped, leaving no current
                // track.
                p.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed load keeps the previous
                // playlist.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                // Wrapped as IOException so callers handle one exception type for missing,
                // unreadable and malformed files.
                throw new IOException("Not a playlist file: " + fileName, e);
            } finally {
                in.close();
            }
            // Only LOADING moves on to LOADED, so a CANCELLED set from another thread during the
            // read stays.
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist read(Context context) {
            // Null before a successful load unless the loader was built with a playlist; the
            // context is not used.
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            // Stamped before writing so that the field and the file carry the same time.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put drops a key whose value is null, so null fields are left out
                    // of the file and load's optString brings them back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // Only these fields and the tracks are saved. All other fields, the playback state
                // and the shuffled order come back at their defaults after load.
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("folder", playlist.folder).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                        .put("className", playlist.className)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks).toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // The JSON text is complete before the file is opened, so a JSON error leaves any
            // saved file as it was. MODE_PRIVATE replaces the old content.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Set only after the bytes are written and the stream is closed.
            state = LoaderState.SAVED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Loading. */
        public boolean isPending() {
            return state == LoaderState.LOADING;
        }

        /** Saving. */
        public boolean isRunning() {
            return state == LoaderState.SAVING;
        }
    }
}
