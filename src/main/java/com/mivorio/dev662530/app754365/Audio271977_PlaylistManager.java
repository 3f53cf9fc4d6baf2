/*
 * Loads, expands and saves one process-wide Playlist on the IntentService worker thread and
 * reports results by broadcast. Callers queue ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE. Results
 * go into the static loadedPlaylist, which getPlaylist returns and which expand and save take as
 * input, so a successful load or a setPlaylist call must come before those two have anything to
 * work on. Every step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll progress through getStatus. ACTION_CANCEL is acted on
 * at once in onStartCommand and flags the current loader and expander, which the worker checks
 * after each step.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.Context;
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
public class Audio271977_PlaylistManager extends IntentService {

    // extras
    private static final String EXTRA_FILE_NAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
    /**
     * Read by load; when the extra is absent the 24-hour default applies, and a value of zero or
     * less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Array resource ids for expand; an extra left out defaults to 0, which names no resource.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the expand request's file name is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Holds only the status key; it outlives each service instance, so getStatus still answers
     * after the service has stopped.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app754365.Audio271977.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist survives the service being destroyed once its queue is empty; load
     * and expand replace it only on success.
     */
    private static Playlist loadedPlaylist;

    /**
     * Mirrors the last setStatus value and is what broadcasts and onDestroy consult.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker; once set it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The job in progress is kept here so that cancel and onDestroy, running on the main thread,
     * can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    static void setPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; valueOf throws
     * IllegalArgumentException if the stored text matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio271977_PlaylistManager() {
        super("Audio271977_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with an earlier request; super still queues the intent, and
        // onHandleIntent ignores it.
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
                // Stopping leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // a running save is left alone
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // While saving, the loader field holds the saver built by savePlaylist, so it is
            // cancelled only for other statuses.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the work starts so pollers see LOADING straight away.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName != null) && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns and wins over its result:
                    // any playlist read is discarded and CANCELLED_LOADING is reported.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILE_NAME, fileName);
                        sendBroadcast(resultIntent);
                    } else {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILE_NAME, fileName);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // A null or empty file name cannot be loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so that a concurrent setPlaylist cannot swap the source
                // partway through expanding.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A null file name passes the empty-string test, so with the flag set a save
                    // is still attempted, and savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // An earlier cancel stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Settings are copied from the source so the expanded playlist
                                // keeps its track limit, sort order, file name and extra data.
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.maxTracks = sourcePlaylist.maxTracks;
                                playlistExpander.sortOrder = sourcePlaylist.sortOrder;
                                playlistExpander.fileName = sourcePlaylist.fileName;
                                playlistExpander.extraData = sourcePlaylist.extraData;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives during expansion wins over any built playlist, which
                    // is then dropped.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is set and broadcast before any save, so listeners can see the
                        // expanded playlist before the save finishes; the save then moves the
                        // status through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(resultIntent);
                        }
                        if (savePlaylist) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Loads the file's metadata first and reads the tracks only when the stored timestamp is
     * recent enough. For example, with the default maximum of 86,400,000 ms and a file written 25
     * hours ago, the age is 90,000,000, so the status becomes STALE and null is returned. A
     * timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent loading does not count towards the age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load leaves the status as LOADING and returns null.
                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing to read
                } else {
                    final long age = now - loader.timestamp;
                    if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new loader around the playlist to write it, replacing the loader field so that
     * onDestroy, seeing SAVING, leaves this write running. Any path that does not reach the saved
     * broadcast (a null playlist, a null or empty name, or an IOException) ends in ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean saved = false;
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    sendBroadcast(resultIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made elsewhere right after this sees the
     * new value; blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell cancel, error and stale cases apart;
     * the file name and playlist id are added only when known.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
            resultIntent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(resultIntent);
    }
}
