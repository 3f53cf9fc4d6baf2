/*
 * Runs load, save and expand requests for one shared playlist, one at a time on the IntentService
 * worker thread, and reports each outcome by broadcast. onHandleIntent picks the work by intent
 * action: LOAD reads a file through a PlaylistLoader, SAVE writes the static current playlist, and
 * EXPAND builds a new playlist from four string-array resources and can then save it. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through getStatus. A CANCEL intent is caught in onStartCommand on the
 * main thread, where it can flag a loader or expander that the worker thread is still running.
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
 * An {@link IntentService} subclass for managing playlists in a background
 * thread.
 */
public class Audio271988_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast report it, and
     * onDestroy reads it so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand on the main thread, and volatile so the worker
     * thread sees it. Nothing here resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader from the latest load or save, kept in a field so onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander from the latest EXPAND request, kept for cancellation in the same way.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives any one service instance. The worker thread writes it after a load or
     * expand, and callers share it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio271988_PlaylistManager() {
        super("Audio271988_PlaylistManager");
    }

    /**
     * Returns the file's playlist only if its stored timestamp is within maxAge of the time the
     * load began. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the
     * loader ends cancelled or still running, it returns null and leaves the status at LOADING.
     * Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the status is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Captured before the load, so the age is measured from the start of the request
                // and not from the end of a slow read.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isRunning()) {
                    long archiveAge = now - storage.timestamp;
                    // A maxAge of zero or less turns off the age check. A negative age means the
                    // timestamp lies in the future, and that is accepted only when the check is
                    // off.
                    if (maxAge <= 0 || (archiveAge >= 0 && archiveAge <= maxAge)) {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Fetches the current status of the playlist manager.
     * <p>
     * Since the status is pulled from the manager's shared preferences, it can be accurately
     * retrieved from any {@link ContextWrapper}.  That means any {@link Activity},
     * {@link Service} or whatever, can call this even whenever it wants.
     *
     * @param holder The {@link ContextWrapper} holding this manager.
     * @return The manager's current status.
     */
    static PlaylistStatus getStatus(ContextWrapper holder) {
        // Stays UNKNOWN when no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences name and "STATUS" key that setStatus writes. Both must match for a
        // status to be read back.
        SharedPreferences sharedPreferences = holder.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist under filename and broadcasts PLAYLIST_SAVED with that filename. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast. The new loader replaces storage, so a CANCEL that arrives now targets this
     * save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                // Returning here skips the error path below, which runs for every other outcome.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then stores the enum name with commit. commit writes synchronously,
     * so a getStatus call from another component right afterward sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so setStatus must be called first
     * for the right failure to be reported. The filename and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) errorIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) errorIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper holder) {
        return getStatus(holder) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also returns true while the status is EXPANDING.
     */
    static boolean isLoading(ContextWrapper holder) {
        final PlaylistStatus status = getStatus(holder);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also returns true while the status is EXPANDING.
     */
    static boolean isSaving(ContextWrapper holder) {
        final PlaylistStatus status = getStatus(holder);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a pending or running loader, except while the status is SAVING, so a save in
     * progress is not interrupted. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and handles queued intents one at a time, in the order they
     * arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                // When the intent has no max age, the default is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A loaded result is published only if neither the service, the loader nor the
                    // expander has seen a cancellation. Otherwise the status becomes
                    // CANCELLED_LOADING.
                    if (!cancelled && (storage == null || !storage.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast, so receivers
                                // can read it through getCurrentPlaylist. The status stays FRESH,
                                // as loadPlaylist set it.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist and no cancellation. The STATUS extra carries whatever
                            // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                            // the loader did not finish.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }  else {
                    // Reached when the filename is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the static current playlist. If that playlist is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing. getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so all
                    // four ids must be supplied.
                    final int filesResId =
                            intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the flag and a filename other than the
                    // empty string. A null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expanded;
                    // A cancel that arrives before expansion starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before expand runs, so a
                                // CANCEL that arrives during expansion can reach it. The source
                                // playlist's metadata is copied onto it, and expand then takes the
                                // four arrays before build produces the new playlist.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] filenames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.lastModified = playlist.lastModified;
                                    expander.ownerId = playlist.ownerId;
                                    expander.version = playlist.version;
                                    expander.flags = playlist.flags;
                                    expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                       if (expanded != null) {
                           Intent broadcastIntent = new Intent();
                           broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // The current playlist is replaced before the broadcast. Any save that
                           // follows moves the status on to SAVING, then to SAVED or ERROR_SAVING.
                           setCurrentPlaylist(expanded);
                           broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                           sendBroadcast(broadcastIntent);
                       }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can flag the loader and
     * expander while the worker thread is busy. stopSelf leads to onDestroy. The CANCEL intent is
     * still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271988.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
