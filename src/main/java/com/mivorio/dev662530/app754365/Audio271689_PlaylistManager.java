/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling
 * queued intents one at a time in onHandleIntent. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static getStatus and is… helpers can read it from
 * any ContextWrapper. Results go out as default-category broadcasts carrying the filename, the
 * playlist id or the status name. The loaded or expanded playlist lives in a static field shared
 * with callers, and expanding reads it, so a load or setCurrentPlaylist must come first. Cancel
 * intents are caught in onStartCommand on the main thread and stop the loader or expander the
 * worker is running.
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

public class Audio271689_PlaylistManager extends IntentService {

  // Action types
  private static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.action.CANCEL";

  // Extra keys
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  // Broadcast action types
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String PREFS_NAME = "com.mivorio.dev662530.app754365.Audio271689.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Shared across instances and callers. It is null until a load or expand succeeds or
   * setCurrentPlaylist is called. Expand reads it as its source and a save intent writes it out.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   * Only ever set to true, so once a cancel arrives, later loads and expands handled by this
   * instance report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * The last value passed to setStatus. Broadcasts report it by name, and onDestroy checks it to
   * avoid cancelling a save.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel whatever the worker thread is
   * running. The loader is also replaced by the one used for saving.
   */
  private volatile PlaylistExpander expander;
  private volatile PlaylistLoader loader;

  /**
   * Returns UNKNOWN when the preference was never written. Only setStatus writes the key, using
   * name(), so valueOf gets a valid constant.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(
        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Reads the persisted status, not the instance field, so it works without a reference to a
   * running service.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * IntentService uses this string to name its worker thread.
   */
  public Audio271689_PlaylistManager() {
    super("Audio271689_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save also runs through the loader field, so a save in progress is left to finish rather
    // than being marked CANCELLED.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set first so status queries made while the file is read see LOADING.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

        // A null or empty filename skips loading and reports ERROR_LOADING with an error
        // broadcast.
        if (filename != null && !"".equals(filename)) {
          final Playlist newPlaylist = loadPlaylist(filename, maxAgeInMs);

          // Cancellation is checked after the load returns and wins over the result, so a playlist
          // read just before the cancel is dropped and currentPlaylist keeps its old value. The
          // expander test catches an expand cancelled earlier in this same instance.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (newPlaylist != null) {
            if (newPlaylist != null) {
              final Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers can call getCurrentPlaylist right
              // away.
              currentPlaylist = newPlaylist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(loadedIntent);
            }
          } else {
            // The status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
            // stays LOADING if the loader reported failure without throwing.
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(EXTRA_STATUS, status.name());
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(loadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the source partway
        // through.
        final Playlist source = currentPlaylist;
        if (source != null) {
          final String playlistId = source.id;
          // All four resource ids must be supplied. The default of 0 names no resource, and
          // getStringArray throws Resources.NotFoundException for it.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a filename that is not empty.
          final boolean save = !"".equals(filename) &&
                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist = null;
          // A cancel that arrived before expansion starts ends the intent here without building
          // anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else if (source != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Assigned to the field before expand runs, so a cancel arriving meanwhile can reach
              // it.
              expander = new PlaylistExpander(source.id, source.title);
              if (expander != null) {
                final String[] filenames = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] types = resources.getStringArray(typesResId);

                // Copies the source's creation time, modification time, track count and source
                // URL, so the expanded playlist keeps the loaded one's metadata.
                expander.createdTime = source.createdTime;
                expander.lastModified = source.lastModified;
                expander.countTracks = source.countTracks;
                expander.sourceUrl = source.sourceUrl;
                // The four arrays are passed together as parallel lists of filenames, titles,
                // descriptions and track types. build() yields the new playlist.
                playlist = expander
                        .expand(filenames, titles, descriptions, types)
                        .build();
              }
            }
          }

          // A cancel during expand wins even if build produced a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(expandedIntent);
            }
            // The save runs after the EXPANDED broadcast, so status then moves on to SAVING and
            // then SAVED or ERROR_SAVING.
            if (save) {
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

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds. A null playlist or a missing filename ends in
        // ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while the worker is still busy. The intent still goes to super and reaches
      // onHandleIntent, which ignores it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf without an id stops the service even with intents still queued. onDestroy then
        // cancels the loader and expander a second time.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads a previously expanded (and saved) playlist from a file into memory.
   *
   * @param filename the path to the file containing the (previously) expanded playlist
   * @param maxAgeInMs the maximum allowable age, in milliseconds, of the file being loaded. If it is positive
   *                   and the file's timestamp is more than <code>maxAgeInMs</code> milliseconds in the past
   *                   or lies in the future, the file is rejected for being stale.
   * @return the loaded playlist, or null if it could not be loaded.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeInMs) {

    Playlist playlist = null;

    // Stored in the field before load so a cancel can reach it during the read.
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from when the load began. With
        // maxAgeInMs 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the limit,
        // the status becomes STALE and null is returned. A maxAgeInMs of zero or less turns the
        // check off.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load leaves the status unchanged and returns null.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;
          if (maxAgeInMs > 0 && (age < 0 || age > maxAgeInMs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader from a previous load. Because status is SAVING, onDestroy will not
      // cancel this one.
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
        // Success returns here, skipping the error status and broadcast below.
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    // Reached when the playlist or filename is missing or when save threw an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is updated for this instance, and the preference is used by the static helpers.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit() writes synchronously, so getStatus called after setStatus returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * The current status name is always included. The filename and playlist id are added only when
   * non-null, so receivers must allow for either to be absent.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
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
}
