/*
 * Runs playlist jobs one at a time on the IntentService worker thread, chosen by the intent
 * action: LOAD reads a playlist file, EXPAND builds a fuller playlist from string-array resources
 * plus the current playlist's metadata and may then save it, and SAVE writes the current playlist
 * to a file. Each job's result goes into the static currentPlaylist, and its outcome is sent as a
 * broadcast carrying FILENAME, PLAYLIST_ID or STATUS extras. Every status change is also written
 * to private SharedPreferences, so other components can poll it through the static getStatus
 * helpers. CANCEL is acted on in onStartCommand on the main thread, which flags and cancels the
 * worker's loader or expander.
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

public class Audio271967_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns and runs them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; it is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts put its name in the STATUS
     * extra, and onDestroy reads it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service run; it is replaced only after a successful load or
     * expansion and is read by getCurrentPlaylist and by SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio271967_PlaylistManager() {
        super("Audio271967_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads, the loader is neither cancelled nor failed,
     * and the data is young enough. Otherwise it returns null and sets STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled or failed loader leaves the caller's LOADING status unchanged.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading so a concurrent CANCEL can mark this loader cancelled
        // mid-load.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filePath);

                if(!loader.isCancelled() && !loader.isFailed()) {
                    long age = currentTimeMillis - loader.timestamp;

                    // A maxAge of zero or less turns the check off. With the default 86400000 and
                    // a timestamp 90000000 ms old, age exceeds the limit and the result is STALE.
                    // A timestamp later than the current time gives a negative age, which also
                    // counts as stale.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * Reads the status name that setStatus stored and maps it back to the enum; returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences wm = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager", Context.MODE_PRIVATE);

        if(wm != null) {
            if(wm.contains("STATUS")) {
                status = PlaylistStatus.valueOf(wm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty path skips saving entirely and reports ERROR_SAVING; an IOException from the
     * loader has the same result. Only a completed save sets SAVED and broadcasts PLAYLIST_SAVED
     * with the path.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        boolean errorSaving = false;

        if(playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later CANCEL targets this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null) {
                return;
            }

            try {
                loader.save(this, filePath);

                setStatus(PlaylistStatus.SAVED);

                final Intent playlistSaved = new Intent();
                playlistSaved.setAction("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filePath);
                sendBroadcast(playlistSaved);
            } catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }
        else {
            errorSaving = true;
        }

        if(errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, getStatus in another component sees the
     * new value. The field is updated first so that broadcasts sent afterward carry this status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences wm = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager", Context.MODE_PRIVATE);

        if(wm != null) {
            SharedPreferences.Editor editor = wm.edit();

            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failing status before calling this, because the STATUS extra is read from
     * the field. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        final Intent playlistError = new Intent();
        playlistError.setAction("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.ERROR");
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        playlistError.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
        if(filePath != null) {
            playlistError.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filePath);
        }
        if(playlistId != null) {
            playlistError.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(playlistError);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Leaves a loader alone while SAVING so that a save in progress is not marked cancelled; a
        // pending or running expander is cancelled in every case.
        if(this.status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filePath;

        if(intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filePath = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty filename fails at once, without creating a loader.
                if(filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
                else {
                    final Playlist loadedPlaylist = loadPlaylist(filePath, maxAgeMillis);

                    // Checked before the null test, so a cancelled load reports CANCELLED_LOADING
                    // and not PLAYLIST_NOT_LOADED. A cancelled expander left over from an earlier
                    // EXPAND also counts as a cancel here.
                    if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    }
                    else if(loadedPlaylist != null) {
                        if(loadedPlaylist != null) {
                            final Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist; the status is already
                            // FRESH from loadPlaylist.
                            currentPlaylist = loadedPlaylist;
                            playlistLoaded.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filePath);
                            sendBroadcast(playlistLoaded);
                        }
                    }
                    else {
                        // The STATUS extra says why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        final Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoaded.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filePath);
                        sendBroadcast(playlistNotLoaded);
                    }
                }
            }
            else if ("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot, so the whole expansion works on one playlist even if the static
                // field changes.
                Playlist eP = currentPlaylist;
                if(eP != null) {
                    String playlistId = eP.id;
                    boolean saveAfterExpanding = false;

                    final int resourceIdFilenames = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resourceIdTitles = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resourceIdDescriptions = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resourceIdTrackTypes = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filePath = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");

                    // The save flag is read only when the filename is not the empty string. A null
                    // filename still reads it, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filePath)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Cancellation is checked before any resources are read; the error broadcast
                    // carries only the playlist id.
                    if(cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, eP.id);
                        return;
                    }
                    else {
                        if(eP != null) {
                            final Resources
                                    resources = getResources();

                            if(resources != null) {
                                // The expander starts from the current playlist's id, title,
                                // author, image, description and link. It then receives the four
                                // string arrays, in the same order, taken from the resource ids in
                                // the intent.
                                expander = new Playlist.PlaylistExpander(eP.id, eP.title);

                                if(expander != null) {
                                    final String[]
                                            filenames = resources.getStringArray(resourceIdFilenames),
                                            titles = resources.getStringArray(resourceIdTitles),
                                            descriptions = resources.getStringArray(resourceIdDescriptions),
                                            trackTypes = resources.getStringArray(resourceIdTrackTypes);

                                    expander.author = eP.author;
                                    expander.imageUrl = eP.imageUrl;
                                    expander.description = eP.description;
                                    expander.link = eP.link;

                                    playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                }

                            }
                        }
                    }

                    // Cancellation wins over a result, so a playlist built by an expander
                    // cancelled mid-run is discarded and currentPlaylist keeps its old value.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpanded.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlistExpanded);
                        }

                        // Saving runs only after EXPANDED has been set and the expanded broadcast
                        // sent, so the status then moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so no id or filename
                    // is included.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
                // yet, savePlaylist receives null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                filePath = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filePath);
            }
            else if ("com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a CANCEL takes effect
     * while a LOAD or EXPAND is still running. The CANCEL intent itself is still queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if(intent != null && "com.mivorio.dev662530.app754365.Audio271967.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation of a
            // pending or running loader and expander.
            stopSelf();
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
