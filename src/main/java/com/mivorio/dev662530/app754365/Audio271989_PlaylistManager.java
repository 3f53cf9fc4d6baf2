/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome by broadcast and records a status name in private shared preferences, so
 * other components can poll it through readStatus and its wrappers. LOAD reads a file through a
 * PlaylistLoader and rejects it as STALE when it is older than the allowed age. EXPAND builds a
 * new playlist from the static current playlist plus four string-array resources and can then save
 * it, while SAVE writes the current playlist, so both depend on an earlier successful LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread: it flags the volatile
 * fields that the worker checks and stops the service.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio271989_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives one service instance. A successful LOAD or EXPAND replaces it, EXPAND
     * and SAVE read it, and the package reaches it through getCurrentPlaylist and
     * setCurrentPlaylist without any locking.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; broadcastError and the not-loaded broadcast send its name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each loadPlaylistFile or savePlaylist call replaces it, so it always refers to the latest
     * load or save; onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Replaced on each EXPAND so the main thread can cancel the expansion that is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;


    public Audio271989_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio271989_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop any unfinished loading or expanding
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; a caller can pass 0 or a negative value
                // to skip the age check in loadPlaylistFile.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING with
                // the error broadcast.
                if (filename != null && ! "".equals(filename)) {
                    // Get the playlist or null
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, so a load cancelled late
                    // still reports CANCELLED_LOADING and leaves currentPlaylist untouched even if
                    // a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast =
                                new Intent();
                            broadcast.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status here is whatever loadPlaylistFile left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        // Receivers use it to tell these cases apart.
                        final Intent broadcast =
                            new Intent();
                        broadcast.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy keeps this expansion on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A resource id missing from the intent defaults to 0 and is passed to
                    // getStringArray as is.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saving can still be requested;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Get the playlist or null
                    final Playlist expandedPlaylist;
                    // The early return skips the final status handling below, so
                    // CANCELLED_EXPANDING is the last status this intent sets.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies lastModified, maxAge, resourceTag and flags from
                            // the source playlist so the expanded one keeps them. The four arrays
                            // are passed in the order files, titles, descriptions, track types.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                expander.lastModified = playlist.lastModified;
                                expander.maxAge = playlist.maxAge;
                                expander.resourceTag = playlist.resourceTag;
                                expander.flags = playlist.flags;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeNames).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel that arrives during expansion wins over any result that was built,
                    // and currentPlaylist stays the unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcast =
                                new Intent();
                            broadcast.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before super queues the intent, so CANCEL
     * reaches a load or expansion already running instead of waiting its turn. The CANCEL intent
     * is still queued and is ignored by onHandleIntent. stopSelf ends the service, so intents
     * still queued are not handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * loadPlaylist
     *
     * Attempt to load the existing playlist to see if it is recent
     * enough.
     *
     * @param filename - the playlist file to load
     * @param maxAgeMillisecs - max recentness check criterion or zero
     * @return Playlist - null if the playlist could not be loaded
     *
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillisecs) {
        // The age is measured against the time taken before loading starts. Example:
        // maxAgeMillisecs 86400000 and a file timestamp 90000000 ms before that time gives
        // ageMillisecs 90000000, so the result is STALE and no playlist is read. A timestamp in
        // the future gives a negative age, which is also STALE.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long referenceTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure no status is set here; onHandleIntent detects the cancelled
                // case through loader.isCancelled.
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                } else {
                    long ageMillisecs = referenceTimeMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0L
                            && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it under filename. Success sets SAVED and
     * broadcasts the filename; an IOException, or a null playlist or null or empty filename, sets
     * ERROR_SAVING and sends the error broadcast. Because status is SAVING during the write,
     * onDestroy leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast =
                        new Intent();
                    broadcast.setAction(
                            BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status field as the error reason, so each caller sets the status first.
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast =
            new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /////
    // Helpers

    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting. commit writes synchronously, so the new value is
        // in preferences by the time this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PROUDNESS_PREFS_ID,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PROUDNESS_PREFS_ID,
                contextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING stay stored until a later step replaces them, so these checks report
     * the last recorded status, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** The preferences name under which the status is saved. */
    public final static String PROUDNESS_PREFS_ID =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager";
    /** The key under which the status is saved. */
    public final static String STATUS_KEY = "STATUS";

    // static final Intents

    public final static String ACTION_LOAD =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.action.LOAD";
    /**
     * Uses the current playlist plus the four resource-id extras, with EXTRA_FILENAME and
     * EXTRA_SAVE_AFTER_EXPANDING controlling the optional save.
     */
    public final static String ACTION_EXPAND =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.action.SAVE";
    /**
     * Handled only in onStartCommand; the queued copy is a no-op.
     */
    public final static String ACTION_CANCEL =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.action.CANCEL";

    public final static String BROADCAST_ERROR =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.ERROR";
    /**
     * Carries EXTRA_FILENAME; the playlist itself is then available from getCurrentPlaylist.
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_PLAYLIST_ID of the expanded playlist, which is also now in getCurrentPlaylist.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev662530.app754365.Audio271989.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Holds a PlaylistStatus name, sent with error and not-loaded broadcasts.
     */
    public final static String EXTRA_STATUS =
            "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";

    /* LOAD extras */
    public final static String EXTRA_FILENAME =
            "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Sent with the expanded broadcast and, when known, with expand errors.
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";

    /* EXPAND extras */
    public final static String EXTRA_FILES_RES_ID =
            "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when a non-empty filename is also given; defaults to false.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
