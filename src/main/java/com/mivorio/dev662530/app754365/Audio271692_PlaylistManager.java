/*
 * A background IntentService that loads, expands and saves a Playlist on its worker thread and
 * reports each outcome as a broadcast. onStartCommand runs on the calling thread and handles only
 * cancellation, by setting flags on the active loader or expander. onHandleIntent then runs the
 * queued load, expand and save intents one at a time. Each step writes a PlaylistStatus to private
 * SharedPreferences named TAG through setStatus, and the static query methods read it back so
 * other components can poll progress. The static currentPlaylist is replaced when a load or expand
 * result is broadcast, and it is the input to later expand and save requests.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio271692_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service. It is written by
     * setCurrentPlaylist and by the loaded and expanded broadcasts, and read by the expand and
     * save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last value passed to setStatus. It is volatile because onDestroy reads
     * it on the main thread while the worker thread writes it. Broadcasts also send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current load or save, replaced on each one. It is volatile so that
     * cancellation from onStartCommand or onDestroy reaches the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent, because queued intents run in
            // order and a cancel there would only run after the current job had finished. The
            // intent is still passed to super, so it is also queued, where it does nothing.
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

    @Override
    public void onDestroy() {
        // An active load is flagged cancelled on destroy, but not while the status is SAVING, so a
        // save that is under way is not marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                (loader != null && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Audio271692_PlaylistManager() {
        super("Audio271692_PlaylistManager");
    }



    /**
     * @return the current playlist, or <code>null</code> if no current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param playlist the playlist to use as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param context the current context
     * @return the last saved status of the PlaylistManager,
     *          or <code>UNKNOWN</code> if no saved status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when there are no preferences or no stored key. valueOf expects an
        // enum constant name, which is what setStatus stores.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY )) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param context the current context
     * @return <code>true</code> if current playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param context the current context
     * @return <code>true</code> if current playlist is being expanded or being loaded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the status once, so both comparisons test the same snapshot.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the current context
     * @return <code>true</code> if current playlist is being expanded or being saved
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the maximum age defaults to one day (86,400,000 ms).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel at any point overrides the result: even a playlist that was read
                    // successfully is reported as CANCELLED_LOADING with an error broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoadedPlaylist(playlist, filename);
                        }
                        else {
                            // The not-loaded broadcast carries whatever status loadPlaylist left
                            // behind: STALE, NOT_FOUND or ERROR_LOADING. If the loader reported
                            // failure without throwing, it carries LOADING.
                            broadcastNotLoadedPlaylist(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static playlist, so a concurrent setCurrentPlaylist
                // cannot switch the source in the middle of expansion.
                final Playlist oldPlaylist = currentPlaylist;
                String newPlaylistId = null;
                if (oldPlaylist != null) {
                    newPlaylistId = oldPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent. The four ids name
                    // the string arrays passed to the expander.
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackNamesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag to be true and the filename not to be empty. A null
                    // filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(newPlaylistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled && oldPlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // The expander copies id, title, author, image, album and genre from
                            // the old playlist, so the built playlist keeps the old id.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(fileNamesResId);
                                final String[] trackNames = res.getStringArray(trackNamesResId);
                                final String[] descs = res.getStringArray(descResId);
                                final String[] trackTypes = res.getStringArray(trackTypeResId);
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.album = oldPlaylist.album;
                                expander.genre = oldPlaylist.genre;
                                playlist = expander.expand(fileNames, trackNames, descs,
                                        trackTypes).build();
                            }
                        }
                    }
                    else {
                        // When a cancel has already arrived, the method reports
                        // CANCELLED_EXPANDING and returns before any result handling.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }

                    // Catches a cancel that arrived while expand was running, signalled through
                    // the expander's own flag.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            // EXPANDED is set and broadcast before the optional save, so receivers
                            // get the new playlist even if saving then fails. The save then moves
                            // the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            broadcastExpandedPlaylist(playlist);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, newPlaylistFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, newPlaylistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at this moment. savePlaylist rejects a null
                // playlist or a missing filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Updates and saves the current status of the PlaylistManager service.
     * @param newStatus the current status of the PlaylistManager
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so that broadcasts sent right after this call carry the new
        // name. commit() writes synchronously, so a getStatus call made after this returns sees
        // the value.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when it was loaded and is fresh; otherwise it returns null, with
     * the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Assigned to the field before load starts, so that a cancel from another thread can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with the default maximum of 86,400,000 ms and a timestamp
                    // 3,600,000 ms before currentTime, the age is 3,600,000, so the playlist is
                    // read and marked FRESH. A maximum of 0 or less turns the age check off. A
                    // negative age (timestamp after currentTime) counts as STALE.
                    final long playlistAge = currentTime - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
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

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // Invalid input is reported as ERROR_SAVING with an error broadcast, and no loader is
        // created.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist does the writing. Storing it in the field, with the
        // status already SAVING, is what lets onDestroy leave it uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                // The success broadcast is sent only after save returns without throwing.
                broadcastSavedPlaylist(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * Notifies the application that a playlist has been loaded.
     *
     * @param playlist The playlist that has been loaded.
     * @param playlistFileName Filename of the loaded playlist.
     */
    private void broadcastLoadedPlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The broadcast does not carry the playlist itself. Receivers fetch it through
            // getCurrentPlaylist, so it must be set before sendBroadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            sendBroadcast(intent);
        }
    }

    /**
     * Notifies the application that a playlist has not been loaded.
     */
    private void broadcastNotLoadedPlaylist(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Including the status name lets receivers tell a stale file from a missing or unreadable
        // one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        sendBroadcast(intent);
    }

    /**
     * Notifies the application that a playlist has been expanded.
     *
     * @param playlist The playlist that has been expanded.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with loading, receivers read the expanded playlist from currentPlaylist, and the
            // intent carries only its id.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }

    /**
     * Notifies the application that a playlist has been saved.
     *
     * @param playlistFileName Filename the playlist has been saved to.
     */
    private void broadcastSavedPlaylist(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        sendBroadcast(intent);
    }

    /**
     * Notifies the application that an error has occurred.
     *
     * @param filename Playlist filename related to the error.
     * @param playlistId Playlist id related to the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always attached. The filename and id are added only when non-null, so
        // receivers must allow for either to be absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    // Definitions for Intents, Broadcasts and Preferences tags
    public static final String
        TAG = "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager",
        ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.action.LOAD",
        ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.action.EXPAND",
        ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.action.SAVE",
        ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager.action.CANCEL",
        ACTION_PLAYLIST_LOADED = "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager" +
                ".broadcast.PLAYLIST_LOADED",
        ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio271692." +
                "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager" +
                ".broadcast.PLAYLIST_EXPANDED",
        ACTION_PLAYLIST_SAVED = "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager" +
                ".broadcast.PLAYLIST_SAVED",
        ACTION_ERROR = "com.mivorio.dev662530.app754365.Audio271692.PlaylistManager" +
                ".broadcast.ERROR",
        EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME",
        EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra" +
                ".MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID =
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID =
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID =
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID =
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING =
                "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS",
        STATUS_KEY = "STATUS";
}
