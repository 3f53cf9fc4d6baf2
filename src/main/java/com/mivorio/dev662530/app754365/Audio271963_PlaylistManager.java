/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist from a file, expands the current playlist from string-array resources (optionally
 * saving it afterwards), and saves it. Each step records a PlaylistStatus both in the volatile
 * field and in SharedPreferences, so other components can query it through the static read helpers
 * even when no service instance exists. Results go out as broadcasts, and a loaded or expanded
 * playlist is kept in a static field shared across instances. A cancel intent is handled on the
 * main thread in onStartCommand, and it sets flags that the worker checks after loading or
 * expanding.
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

public class Audio271963_PlaylistManager extends IntentService
{
  private static final String PREFS = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager";
  private static final String STATUS = "STATUS";
  /**
   * Default freshness limit used when the load intent has no max-age extra: 24 × 60 × 60 × 1000 =
   * 86400000 ms.
   */
  private static final long MILLISECS_IN_A_DAY = 86400000L;

  private static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app754365.Audio271963.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so the loaded or expanded playlist stays reachable through getCurrentPlaylist after
   * this service instance stops, for as long as the process lives.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread; the persisted copy lives under STATUS in PREFS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by ACTION_CANCEL and never cleared, so once set it stays true for every later intent
   * this instance handles.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader for a load and also the one created for a save, so cancelling reaches
   * whichever ran last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public Audio271963_PlaylistManager() {
    super("Audio271963_PlaylistManager");
  }
  
  @Override  // android.app.Service
  public void onCreate() {
    super.onCreate();
  }
  
  @Override  // android.app.Service
  public void onDestroy() {
    // The loader is cancelled unless a save is running, while the expander is cancelled in every
    // case.
    if (status != PlaylistStatus.SAVING) {  // a save in progress is left to finish
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }
  
  @Override  // android.app.IntentService
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeInMillis = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
        // A missing or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = null;
          playlist = loadPlaylist(filename, maxAgeInMillis);
          // Checked after loading returns, because a cancel can arrive on the main thread while
          // the load is in progress.
          if (cancelled || 
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only when a load succeeds and was not cancelled.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          }
          else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING from
            // loadPlaylist, or still LOADING if the loader reported failure or cancellation.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, so with the flag set, savePlaylist is called and
          // reports ERROR_SAVING.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);            
          // A cancel that came before expansion started returns early, without creating an
          // expander.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
            return;
          }
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // Copies playback index, modes and position so the expanded playlist resumes where
                // the current one was.
                expander.currentIndex = playlist.getCurrentIndex();
                expander.repeatMode = playlist.repeatMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.currentPosition = playlist.currentPosition;

                // The four arrays go to the expander, and build produces a new playlist that
                // replaces the local one.
                playlist = expander
                  .expand(files, titles, descriptions, trackTypes)
                  .build();
              }
              else
                playlist = null;
            }
            else
              playlist = null;
          }
          // Checked before the result, so a cancel during expansion reports CANCELLED_EXPANDING
          // even when build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so receivers see the expansion before
            // the save result.
            if (save)
              savePlaylist(playlist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // With no current playlist there is no id to report, so the error broadcast carries only
          // the status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override  // android.app.Service
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while the worker is still busy; the cancel intent is still queued by super and then
      // ignored by onHandleIntent.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Works from any ContextWrapper without a running service and returns UNKNOWN when no status was
   * ever written; valueOf throws if the stored string is not an enum name.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS))
        status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  static boolean isExpanding(ContextWrapper cw) { 
    return (readStatus(cw) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper cw) { 
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) { 
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Time is taken before loading, and age is now minus the saved timestamp; e.g. a file
        // written 2 h ago has age 7200000 ms, within the default 86400000, so it is FRESH.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        // If the loader failed or was cancelled, null is returned and the status stays LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long playlistAge =  currentTime - loader.timestamp;
          // A max age of zero or less turns off the check, while a negative age (timestamp in the
          // future) counts as STALE.
          if (maxAgeInMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeInMillis)) {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          } else
            setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);  // a missing file is reported as NOT_FOUND, not as a loading error
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING.
    if (playlist != null && 
        filename != null && !"".equals(filename)) 
    {
      setStatus(PlaylistStatus.SAVING);
      // The save loader is stored in the shared field, so a cancel intent can mark it cancelled,
      // but onDestroy leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);  
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
        // Returning here skips the error reporting below, which runs when validation fails or the
        // save throws.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The status is written with commit, which writes synchronously, so readStatus sees it before
   * any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status so receivers can tell a cancellation from a failure; the filename
   * and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(broadcast);
  }
}
