/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and keeps the result in a static current playlist that other classes read through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus helpers can report progress from any ContextWrapper
 * without binding to the service. LOAD reads a file through PlaylistLoader and makes it current
 * only when it is not stale. EXPAND builds a new playlist from four string-array resources using
 * the current playlist's id, title and index settings, and can go on to save it; SAVE writes the
 * current playlist. Results go out as broadcasts in the default category, and a CANCEL intent is
 * caught in onStartCommand before it is queued, so it can flag the loader or expander that is
 * running.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev662530.app754365.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app754365.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio271968_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance that set it; LOAD and EXPAND replace it on the
     * worker thread, and EXPAND and SAVE each read it once at the start of a request.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save and the expander from the latest expand, so
     * onStartCommand and onDestroy on the main thread can cancel the one in use.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so on this instance any
     * later LOAD or EXPAND that reaches its cancel check ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio271968_PlaylistManager() {
	    super("Audio271968_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader ends as cancelled or
     * failed right after open. In that last case the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from the start of the
                // request: with the one-day default of 86,400,000 ms, a file stamped 25 hours
                // earlier gives age 90,000,000, which is past the limit, so the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A failed load returns here without changing the status, so the caller still sees
                // LOADING; a cancelled one is reported as CANCELLED_LOADING by the caller.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                long age = now - loader.timestamp;
                // A maxAgeMillisecs of zero or below turns the age check off; a negative age,
                // meaning the stamp lies after now, also counts as stale. On STALE, read is never
                // called and null is returned.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    // FRESH is set even when read returns null, and the caller then broadcasts
                    // PLAYLIST_NOT_LOADED carrying FRESH.
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of its superclass IOException, so a missing file gives NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so it works with no service
     * instance; it gives UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name fails before any loader is made, and the error
        // broadcast then carries only the status and, when not null, the name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, and because the status is SAVING, onDestroy
            // leaves it running.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // SAVED is committed before PLAYLIST_SAVED goes out, so a receiver calling
                    // readStatus sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit writes synchronously on
        // the worker thread, so the new status is stored before any following broadcast is sent.
        this.status = status;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and playlist id extras are added only when not null: LOAD errors pass just
        // the name, EXPAND errors just the id, so receivers must treat both as optional.
        intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper does a fresh preferences read, so it reflects the last committed status; a
     * status left by a task that never finished stays in place.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
	    // A loader that is pending or running is marked cancelled unless a save is in progress, so
	    // a save is left to finish; an active expander is always cancelled.
	    if (status != PlaylistStatus.SAVING && loader != null) {
	        if (loader.isPending() || loader.isRunning()) {
	            loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
	    if (expander != null) {
	        if (expander.isRunning() || expander.isPending()) {
	            expander.cancel();
            }
        }
	    super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
            if ("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the name is checked, so status readers see the request
                // as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                // The default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // dropped if a CANCEL came in meanwhile; the expander check can also match a
                    // cancelled expander left from an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new one; the status stays FRESH
                            // as loadPlaylist left it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null, with the status being STALE,
                        // NOT_FOUND, ERROR_LOADING, FRESH after a null read, or still LOADING
                        // after a failed load.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                }
            }

            else if ("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so a setCurrentPlaylist call during the
                // expansion does not change what is expanded; with none set the request ends as
                // ERROR_EXPANDING with no id.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist playlist = null;
                    String playlistId = current.id;
                    // Each id names a string array read below; a missing extra gives 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                    // Saving afterwards is off for an empty name, but a null name still reads the
                    // flag, and savePlaylist then rejects it with ERROR_SAVING after EXPANDED has
                    // been broadcast.
                    boolean save_after_expanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any resource work, and the return skips the result broadcasts
                    // below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander replaces any earlier one so a cancel reaches the one
                            // now running; it takes the current playlist's start, step, end and
                            // timeout before expand is called.
                            expander = new PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.startIndex = current.startIndex;
                                expander.stepSize = current.stepSize;
                                expander.endIndex = current.endIndex;
                                expander.timeout = current.timeout;
                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any result it built; playlistId comes from
                    // the snapshot, so the error names the playlist that was being expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and a save that follows writes this new playlist, not the snapshot.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (save_after_expanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.action.SAVE".equals(action)) {
                // Whatever playlist is current when the request is handled gets saved; a null one
                // gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist current = currentPlaylist;
                final String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
                savePlaylist(current, fileName);
            }

            else if ("com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, before it is queued, so CANCEL can
        // reach a load or expand already running on the worker thread. The intent still goes to
        // super and is queued, where onHandleIntent does nothing with it.
        if (intent != null && "com.mivorio.dev662530.app754365.Audio271968.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
