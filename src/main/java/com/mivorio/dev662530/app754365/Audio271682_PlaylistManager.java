/*
 * Loads, expands and saves playlists as queued background jobs and reports each outcome through
 * broadcasts. onHandleIntent handles the load, expand and save actions one at a time and keeps the
 * result in the static currentPlaylist. Receivers of the loaded or expanded broadcast fetch that
 * playlist through getCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static isLoading, isExpanding and isSaving checks can
 * answer from any component. Expansion works on the playlist the last load, expansion or
 * setCurrentPlaylist left current, so one of those must come first. A cancel action is handled in
 * onStartCommand, ahead of the queue.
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

public class Audio271682_PlaylistManager extends IntentService {

    /** This action is to load a saved playlist file. */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.action.LOAD";

    /** This action is to launch playlist expansion. */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.action.EXPAND";

    /** This action is to launch playlist saving. */
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.action.SAVE";

    /** This action is to cancel a current operation. */
    private static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.action.CANCEL";

    /**
     * The four resource extras are string-array IDs read only by the expand action; EXTRA_FILENAME
     * names the file to load, or the file to save to.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read by the load action, with a default of 86400000 ms (24 hours); a value of zero or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast action shares this prefix, and each outgoing intent also gets
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev662530.app754365.Audio271682.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * The status is stored under the STATUS key as the enum constant's name, so the static readers
     * can see it without a reference to this service.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev662530.app754365.Audio271682.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * These fields are volatile because onHandleIntent runs on the IntentService worker thread,
     * while onStartCommand and onDestroy run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel action, this stays true for the rest of this instance, so any later
     * expand in the same instance returns early as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    // The most recently loaded or expanded playlist, shared with the rest of the app.
    private static Playlist currentPlaylist;

    public Audio271682_PlaylistManager() {
        super("Audio271682_PlaylistManager");
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and, in isSaving, as saving. While an expansion runs, all three
     * checks return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored name matches no constant, so renaming a PlaylistStatus constant affects values
     * already on disk.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code supply the template that the next expand action reads.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running when the service is destroyed mid-save; in any
        // other state a pending or running loader is marked CANCELLED. A pending or running
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24 hours count as stale.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is tested before the result. An expander left cancelled by an
                    // earlier expand in this instance also makes the load report
                    // CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded broadcast carries only the filename, so the playlist must be
                        // stored here before the broadcast is sent.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The template ID is captured because currentPlaylist is replaced on success.
                    // It identifies the source playlist in the error broadcasts below.
                    final String templateId = playlist.id;
                    // IDs default to 0, which names no resource, and getStringArray then throws
                    // Resources.NotFoundException. The caller must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name is excluded here. A null filename with the save flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveAsFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        // Returns without building anything, after the error broadcast has been
                        // sent.
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                final String[] fileData = resources.getStringArray(filesResId);
                                final String[] titleData = resources.getStringArray(titlesResId);
                                final String[] descData = resources.getStringArray(descResId);
                                final String[] typeData = resources.getStringArray(typesResId);
                                // Metadata is copied from the template, so the expanded playlist
                                // keeps its author, album, image and year.
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                expander.year = playlist.year;
                                expandedPlaylist = expander.expand(
                                        fileData,
                                        titleData,
                                        descData,
                                        typeData).build();
                            }
                        }
                    }
                    // The expander's cancelled state is checked before the null result, so an
                    // expansion cut short reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    } else {
                        // EXPANDED is stored and broadcast before any save starts. Receivers can
                        // therefore fetch the new playlist while savePlaylist moves the status on
                        // to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can stop a job the worker
        // thread is still busy with.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
            }
            if (expander != null) {
                expander.cancel();
            }
            // super.onStartCommand still queues the cancel intent. onHandleIntent matches no
            // action for it and does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMilliSecs
    ) {
        Playlist playlist = null;
        // A fresh loader is created for each load and kept in storage, where a cancel action can
        // mark it CANCELLED.
        storage = (new Playlist.PlaylistLoader());
        if (storage != null) {
            try {
                // The clock is read before load, so time spent reading the file does not add to
                // the file's age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // For example, a file stamped 90,000,000 ms before now, with the 86,400,000 ms
                    // default, is STALE and is not read. A timestamp later than now gives a
                    // negative age and is also treated as STALE.
                    long age = now - storage.timestamp;
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // The failure is shown only through the ERROR_LOADING status; the caller receives
                // null.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(
            final Playlist playlist,
            final String filename
    ) {
        boolean savingError = false;
        // A null playlist, such as a save action with nothing loaded, is reported as ERROR_SAVING
        // together with the given filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            savingError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist replaces storage, so a cancel action now acts on
            // the save, while onDestroy leaves it alone because the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            } else {
                try {
                    storage.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // already sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    savingError = true;
                    ex.printStackTrace();
                }
            }
        }
        if (savingError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is up to date before any broadcast that
     * follows. broadcastError reads the field, so setStatus must come first.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Filename and playlist ID are added only when non-null, so receivers must tolerate either
     * being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
