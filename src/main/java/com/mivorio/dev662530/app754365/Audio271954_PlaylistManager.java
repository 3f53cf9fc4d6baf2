/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcast intents that carry a filename, playlist id or status
 * extra. A loaded or expanded playlist is kept in a static field so other code and later requests
 * can reach it. Expand and save requests work on whatever that field holds, so they depend on an
 * earlier load or setCurrentPlaylist call. Each step records its progress in a status that is also
 * written to shared preferences, and the static query helpers read it back from any context. A
 * cancel request is caught in onStartCommand before it is queued; it flags the service and the
 * active loader or expander, then stops the service.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271954_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save. It is replaced on each call and kept in a field so that
	 * onDestroy and the cancel path can mark it cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request on the main thread and read by the worker thread between steps. It
	 * is never reset, so a cancel holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status. Broadcasts take its name, so it must be updated before
	 * broadcastError or a NOT_LOADED broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Allow single instance of playlist to be accessed from anywhere
	// NOTE: This is not thread safe
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio271954_PlaylistManager() {
		super("Audio271954_PlaylistManager");
	}

	private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev662530.app754365.Audio271954.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Stores the status in memory and in shared preferences. commit writes synchronously, so a
	 * readStatus from another component right afterwards sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		// Persist status if possible
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(STATUS_KEY, status.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read last status from persistent storage
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Receivers tell the cause, such as NOT_FOUND, ERROR_SAVING or CANCELLED_LOADING, from
	 * EXTRA_STATUS. A null filename or id is left out rather than sent as an extra.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (id != null) i.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(i);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough. A missing file sets
	 * NOT_FOUND, any other IOException sets ERROR_LOADING, and a too-old file sets STALE. On a
	 * cancelled or failed load the status stays LOADING and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load, so the time spent loading is not counted toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
					long age = now - playlistStore.timestamp;

					// A maxAge of zero or less turns the age check off, and a negative age, from a
					// timestamp after now, counts as stale. Example: with maxAge 86400000 and a
					// timestamp 90000000 ms before now, age 90000000 exceeds maxAge, so the status
					// is STALE and pl stays null.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistStore.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * A null playlist or an empty filename is rejected with ERROR_SAVING and an error broadcast
	 * before any loader is created.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || null == filename || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the write starts so that onDestroy sees it and leaves this loader
		// uncancelled.
		updateStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(pl);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				// Notify that file has been saved
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is running a save is left alone so the write can finish. A pending or
		// running load is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age is 86400000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				Playlist pl = null;
				if (null != filename && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This is checked after loadPlaylist returns, so a cancel that arrives during the
				// load replaces whatever status the load set and discards the playlist
				// unpublished. The expander check also sees a cancelled expander left over from an
				// earlier expand request in this instance.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null) {
					// Notify that playlist has loaded
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = pl;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// The status extra carries what loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null) {
					// The id is kept separately because pl may be set to null below, and the error
					// broadcasts still need it.
					String plid = pl.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean save = false;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is only considered when the filename is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						pl = null;
						return;
					} else {
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander starts from the current playlist's id and title and
								// copies its description, link, type and group. expand adds
								// entries from the four resource string arrays, and build returns
								// a new Playlist.
								playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (playlistExpander != null) {
									final String[] 	files = res.getStringArray(filesResId),
													titles = res.getStringArray(titlesResId),
													descriptions = res.getStringArray(descResId),
													types = res.getStringArray(typesResId);
									playlistExpander.description = pl.description;
									playlistExpander.link = pl.link;
									playlistExpander.type = pl.type;
									playlistExpander.group = pl.group;
									pl = playlistExpander.expand(files, titles, descriptions, types).build();
								} else {
									pl = null;
								}
							} else {
								pl = null;
							}
						}
					}
					// A cancel during expansion takes precedence over a result, so the expanded
					// playlist is neither published nor saved.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (pl != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// Notify that playlist has expanded
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast on the same worker thread, so
						// its SAVED or ERROR_SAVING status replaces EXPANDED.
						if (save) savePlaylist(pl, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current. If none has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist pl = currentPlaylist;
				savePlaylist(pl, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they report the
	 * last recorded step even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other code supply the playlist that later EXPAND or SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
}
