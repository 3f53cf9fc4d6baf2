/*
 * Loads, expands and saves a playlist on the service's worker thread, and reports each outcome by
 * broadcast. onHandleIntent dispatches on the action. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age. EXPAND builds a fuller playlist from four
 * string-array resources through Playlist.PlaylistExpander. SAVE writes the current playlist.
 * Every status change goes through setStatus, which also stores the status in private
 * SharedPreferences so the static helpers can read it through any context. The loaded or expanded
 * playlist lives in a static field that all instances share. CANCEL is acted on in onStartCommand,
 * which flags the running loader and expander.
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
 */
public class Audio271690_PlaylistManager extends IntentService {

    /**
     * Private SharedPreferences file whose KEY_STATUS entry holds the name of the last
     * PlaylistStatus set.
     */
    private static final String SP_FILE = "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Each broadcast below is sent with CATEGORY_DEFAULT, so receivers must filter on that
     * category as well as the action.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.broadcast.ERROR";

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271690.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
    /**
     * LOAD defaults this to one day; a value of zero or less makes loadPlaylist read the file
     * without any age check.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * IDs of string-array resources handed to the expander; a missing extra becomes 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist set by a successful LOAD or EXPAND stays readable through
     * getCurrentPlaylist after this service instance is gone.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and all of them touch these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by CANCEL and never reset, so a later LOAD on the same instance reports
     * CANCELLED_LOADING and a later EXPAND stops before building.
     */
    private volatile boolean cancelled = false;

    public Audio271690_PlaylistManager() {
        super("Audio271690_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to load a playlist, in addition to getting the file's date.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Age is measured from this moment back to loader.timestamp; for example, with a
                // max age of 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE and null
                // is returned.
                final long then = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader sets no status here, so status stays LOADING and
                // null is returned for the caller to interpret.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = then - loader.timestamp;
                    if (maxAgeMillisecs > 0L) {
                        // A negative age, where the timestamp lies after the start time, also
                        // counts as stale.
                        if (age < 0L || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SP_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            value = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast, whose filename extra is left out when the filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        // commit writes synchronously, so getStatus called right after this returns sees the new
        // value.
        final SharedPreferences prefs = getSharedPreferences(SP_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name rather than taking it as a parameter, so callers must call
     * setStatus first; receivers tell failures apart by that status.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so callers can ask without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancel an unfinished load; a save is left to complete.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before the extras are checked, so isLoadingOrExpanding is true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist localPlaylist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a CANCEL that arrives mid-load wins over a
                // playlist that did load, and that playlist is discarded.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Null means STALE, NOT_FOUND, ERROR_LOADING or a failed loader; the
                    // NOT_LOADED broadcast carries that status so receivers can tell which.
                    if (localPlaylist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        // broadcast loaded playlist
                        if (localPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The LOADED broadcast carries only the filename, so the static field
                            // is set before sending and receivers fetch the playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = localPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            }
        } else {
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist, so a successful LOAD or expand must
                // come first; otherwise the error broadcast has only the status.
                final Playlist playlist = this.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so it reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = this.getResources();
                        // If no Resources are available, expandedPlaylist stays null and the
                        // result is ERROR_EXPANDING.
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // getStringArray throws Resources.NotFoundException for an ID with
                                // no array resource, including the default 0, so all four extras
                                // must name real array resources.
                                final String[]
                                        files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the source playlist's URLs, caption and image onto the
                                // expanded one, which the builder would otherwise lack.
                                expander.audioBaseUrl = playlist.audioBaseUrl;
                                expander.audioUrl = playlist.audioUrl;
                                expander.caption = playlist.caption;
                                expander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL that arrives during expand takes precedence over any result that
                    // was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // broadcast expanded playlist
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the current playlist before broadcasting lets
                                // receivers read it at once, and a later SAVE writes the expanded
                                // version.
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            // Runs on the same worker thread after the EXPANDED broadcast, moving
                            // status on to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    // With no current playlist, savePlaylist turns this into ERROR_SAVING and an
                    // error broadcast.
                    setStatus(PlaylistStatus.SAVING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(currentPlaylist, filename);
                } else {
                    if (ACTION_CANCEL.equals(action)) {
                        // Cancellation is handled in onStartCommand.
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL reaches the loader and expander while the worker
        // thread is still busy, instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping here triggers onDestroy, which cancels again any loader or expander
                // still pending or running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
