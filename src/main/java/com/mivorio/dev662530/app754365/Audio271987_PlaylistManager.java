/*
 * Runs playlist loading, expansion and saving as queued background jobs, one at a time, and
 * reports each outcome through broadcasts. LOAD, EXPAND and SAVE intents reach onHandleIntent,
 * which drives a Playlist.PlaylistLoader or Playlist.PlaylistExpander held in fields so that a
 * CANCEL intent or onDestroy can cancel them from outside the worker. The finished playlist lives
 * in a static shared with the rest of the package; EXPAND and SAVE act on whatever the last
 * successful LOAD or EXPAND left there. Each phase is written to private SharedPreferences, so the
 * static helpers can report progress without reaching the service instance.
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

public class Audio271987_PlaylistManager extends IntentService {

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * is not reset after a CANCEL.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the broadcasts read it
     * instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives service instances; replaced only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and each save, so onDestroy sees whichever operation ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept after an expansion ends, so a later LOAD also checks whether this expander was
     * cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio271987_PlaylistManager() {
        super("Audio271987_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio271987_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio271987_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values always come from
     * PlaylistStatus.name() in setStatus, so valueOf gets a known constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Reads the persisted status rather than asking the service, so callers get the last recorded
     * phase even when no instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect at once instead of
     * waiting behind the job on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // exposes a cancel() method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then also cancels any expander still pending or
                // running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left alone while SAVING, so destroying the service
        // does not flag a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap with each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                // Missing extra means a maximum age of 86,400,000 ms; a value of zero or less
                // disables the age check in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes priority over any playlist returned, so a playlist read
                    // before a CANCEL arrived is thrown away and never published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published to the static before the broadcast goes out, so a receiver
                            // can call getCurrentPlaylist straight away.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the shared current playlist; without a prior LOAD
                // or EXPAND it ends in ERROR_EXPANDING with no filename or id.
                Playlist base = currentPlaylist;
                if (base != null) {
                    String playlistId = base.id;
                    // Each resource id defaults to 0 when the extra is absent and is passed as
                    // given to getStringArray.
                    int filesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both a non-empty filename and the flag set to
                    // true.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Only a CANCEL seen before work starts is caught here; a cancel during
                    // expansion is detected afterwards through the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(base.id, base.title);
                            if (expander != null) {
                                String[] all_files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // Copies the base playlist's directory, track-type filter and skip
                                // settings so the expanded playlist keeps the same file handling.
                                expander.directoryPath = base.directoryPath;
                                expander.filterByTrackTypes = base.filterByTrackTypes;
                                expander.skippedFilesPath = base.skippedFilesPath;
                                expander.skipMissingFiles = base.skipMissingFiles;

                                // Blocks the worker thread until expansion finishes or is
                                // cancelled; the result replaces currentPlaylist only if the
                                // expander was not cancelled.
                                playlist = expander.expand(all_files, titles, descriptions, types).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                        // first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static holds; a null playlist or filename leads savePlaylist
                // to report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, a stale file or an I/O error; the status it sets tells
     * these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured from when the load started, not
                // from when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMilliSecs = (now - loader.timestamp);
                    // Example: maximum 1,000, now 5,000, timestamp 3,500 gives an age of 1,500, so
                    // STALE is set and null returned; a timestamp later than now gives a negative
                    // age and is also treated as stale.
                    if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Publishes PLAYLIST_SAVED and returns on success; every other path, including invalid
     * arguments, falls through to the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see it, where SAVING status keeps it
            // from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, an empty or null filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then persists the value so readStatus in other components sees the
     * same phase.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edt = prefs.edit();
            if (edt != null) {
                edt.putString("STATUS", status.name());
                // commit() writes synchronously, so the stored status is updated before the
                // broadcast that usually follows.
                edt.commit();
            }
        }
    }

    /**
     * Includes the current status so receivers can tell cancellation from failure; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271987.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
