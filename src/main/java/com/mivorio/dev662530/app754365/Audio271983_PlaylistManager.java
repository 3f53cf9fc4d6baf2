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
 * Runs each load, expand or save on the IntentService worker thread, one intent at a time.
 * ACTION_CANCEL is acted on in onStartCommand instead, so it can reach a job that is already
 * running. The status is persisted to SharedPreferences so other components can read it through
 * readStatus.
 */
public class Audio271983_PlaylistManager extends IntentService {
	/** Intent action to load a playlist from a file */
	public static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.action.LOAD";
	/** Intent action to expand the current playlist from resource arrays */
	public static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.action.EXPAND";
	/** Intent action to save the current playlist to a file */
	public static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.action.SAVE";
	/** Intent action to cancel load, expand or save */
	public static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.action.CANCEL";
	
	/** Intent extras constant to pass resource ID for files array */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extras constant to pass resource ID for titles array */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extras constant to pass resource ID for descriptions array */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extras constant to pass resource ID for track types array */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Intent extras constant to pass a filename */
	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
	/** Intent extras constant to pass a playlist ID */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent extras constant to pass the current status */
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
	/** Intent extras constant to indicate whether or not to save a playlist */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent extras constant to set maximum age in milliseconds of a playlist file to load */
	public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Name of the SharedPreferences used to persist the status */
	private static final String PREFERENCES_NAME = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager";
	/** Broadcast actions */
	private static final String BROADCAST_LOADED = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev662530.app754365.Audio271983.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Flag to indicate whether or not to cancel load, expand or save next time we check */
	private volatile boolean cancelled;
	/** The current loader, in case we need to cancel */
	private volatile Playlist.PlaylistLoader storage;
	/** The current expander, in case we need to cancel */
	private volatile Playlist.PlaylistExpander expander;
	/** The current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The most recently loaded or expanded playlist. */
	private static Playlist currentPlaylist = null;
	
	/**
	 * A playlist file will be considered stale if it was saved more than this
	 * many milliseconds before the current time. This is a default; it can be
	 * overridden with EXTRA_MAX_AGE_MILLIS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000;
	
	/**
	 * Returns the current playlist.
	 * @return The most recently loaded, expanded or set playlist, otherwise null. 
	 */
	static Playlist getCurrentPlaylist() {
		// This is static, so it is shared by every instance and outlives the service. It is only
		// set by a successful load or expand, or by setCurrentPlaylist.
		return currentPlaylist;
	}
	
	/**
	 * Gets the most recent playlist status saved to the shared preferences.
	 * @param context context  
	 * @return the status, or UNKNOWN if no status found
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			current = PlaylistStatus.valueOf(statusName);
		}
		return current;
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist A Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}

	/**
	 * <p>Constructor</p>
	 */
	public Audio271983_PlaylistManager() {
		super("Audio271983_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels a loader or expander that is still running, unless a save is
	 * in progress.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so a save in progress
		// runs on. The expander is cancelled either way.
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so readers see it even for
				// a request that fails at once.
				persistStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio271983_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
				if (filename == null || "".equals(filename)) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three sources counts as cancelled: the flag set by ACTION_CANCEL, a
					// loader marked cancelled, or an expander marked cancelled. The expander may
					// still be one left from an earlier expand intent.
					boolean isCancelled = cancelled 
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled()); 
					if (isCancelled) {
						persistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(result);
					} else if (playlist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// No status is persisted here; it stays as loadPlaylist left it.
						currentPlaylist = playlist;
						result.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(result);
					}
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);
				// Expansion fills in the playlist loaded before, so with no current playlist there
				// is nothing to expand.
				Playlist incomplete = currentPlaylist;
				if (incomplete == null) {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = incomplete.id;
					
					// Each extra must name a string-array resource. A missing one defaults to 0,
					// for which getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio271983_PlaylistManager.EXTRA_FILENAME);
					// Saving needs a non-empty filename and EXTRA_SAVE_AFTER_EXPANDING set to
					// true. savePlaylist itself still rejects a null filename.
					boolean save = !"".equals(filename) 
							&& intent.getBooleanExtra(Audio271983_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					boolean isCancelled = cancelled;
					Playlist playlist = null;
					if (isCancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomplete.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.title);
							String[] files = expander != null ? resources.getStringArray(filesResId) : null;
							
							if (files != null) {
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// These are copied so the expanded playlist keeps the settings of
								// the incomplete one.
								expander.maxTracks = incomplete.maxTracks;
								expander.currentPosition = incomplete.currentPosition;
								expander.sortOrder = incomplete.sortOrder;
								expander.version = incomplete.version;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// This is checked after expanding because a cancel can arrive through
					// onStartCommand while expand runs.
					if (expander != null && expander.isCancelled()) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						persistStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						persistStatus(PlaylistStatus.EXPANDED);
						Intent result = new Intent();
						result.setAction(BROADCAST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(result);
						// The EXPANDED broadcast goes out before the save starts. The save then
						// reports through its own SAVED or ERROR broadcast.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				String filename = intent.getStringExtra(Audio271983_PlaylistManager.EXTRA_FILENAME);
				persistStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				// If there is no current playlist, savePlaylist gets null and reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * <p>Loads a playlist from a specified file in local storage.</p>
	 * @param filename The name of the file.
	 * @param maxAgeMillis The maximum age of the file; 0 or less for no limit.
	 * @return A playlist if it succeeded, null if it failed or the file is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist current = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while the load
		// runs.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long lastModified = storage.timestamp;
					long age = now - lastModified;
					// With the default 86400000 ms (24 hours), a file modified 25 hours ago is
					// STALE. A negative age, from a modification time in the future, is also
					// stale. A maxAgeMillis of 0 or less turns the check off.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						persistStatus(PlaylistStatus.STALE);
					} else {
						current = storage.read(this);
						persistStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return current;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			persistStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					persistStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(BROADCAST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(result);
					// This is only reached when save returned without throwing, and it skips the
					// error reporting below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		persistStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	/**
	 * The field is set first because broadcasts read it. commit() writes synchronously, so the
	 * stored status is in place before any broadcast that follows.
	 */
	private void persistStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must persist the status before calling this, since the broadcast carries the
		// last persisted value.
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(result);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, since an expand may
	 * end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio271983_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// The flag is set here rather than in onHandleIntent. The worker thread takes
				// intents one at a time and would only reach a cancel after the current job ended.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start ID stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
