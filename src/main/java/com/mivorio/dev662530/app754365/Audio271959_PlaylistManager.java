/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome with a broadcast carrying the filename or playlist id. The latest
 * playlist lives in a static field shared with other classes; expanding replaces it with a version
 * built from four string-array resources and can save it afterwards. Every phase change goes
 * through setStatus, which also commits the status to shared preferences so the static getStatus
 * and is* queries can read it from any ContextWrapper. Cancel intents are caught in onStartCommand
 * on the main thread, which sets volatile flags that the running job checks after its work
 * returns.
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

public class Audio271959_PlaylistManager extends IntentService {

	private static final String PREFERENCES_NAME = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager";

	static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.action.SAVE";

	static final String BROADCAST_ERROR = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app754365.Audio271959.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Shared by every instance and by callers of the static accessors; load and expand overwrite
	 * it only on success, and a save request reads it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status last committed by setStatus; with no stored entry the result is UNKNOWN.
	 * The stored string goes to valueOf, so it must be a PlaylistStatus constant name, which
	 * setStatus always writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * loader holds whichever loader was created last, for loading or for saving.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last setStatus value, used for broadcast extras and for the onDestroy
	 * check.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio271959_PlaylistManager() {
		super("Audio271959_PlaylistManager");
	}

	/**
	 * The current status name tells receivers which phase failed; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Returns the playlist only when it loads and is young enough; otherwise null, with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) try {
			// Taken before load, so time spent loading is not added to the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
			}
			else {
				long age = now - loader.timestamp;
				// A maxAge of zero or less disables the age check, and a negative age (timestamp
				// later than now) counts as stale. Example: maxAge 86,400,000 and a timestamp
				// 7,200,000 ms before now give age 7,200,000, so the playlist is read and marked
				// FRESH.
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e) {
			// Caught ahead of IOException because it is a subclass, so a missing file reports
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while saving so the write can finish; the
		// expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day are treated as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over a result: a playlist returned before the cancel is
					// dropped and currentPlaylist keeps its old value.
					if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// Sent for stale, missing or unreadable files and for a failed loader; the
						// status extra carries STALE, NOT_FOUND, ERROR_LOADING or, for a failed
						// loader, LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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

				boolean save = false;

				Playlist playlist = null;

				// Expansion starts from the previously loaded playlist; without one it reports
				// ERROR_EXPANDING with neither filename nor id.
				Playlist source = currentPlaylist;
				if (source != null) {
					final String playlistId = source.id;
					// Each id must name a string-array resource; absent extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename rules out saving; a null one still lets save be set,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this intent was handled stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else {
						Resources res = getResources();
						if ((source != null) && (res != null)) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Fields not passed to the constructor are copied from the source
								// so the expanded playlist keeps them.
								expander.author = source.author;
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								expander.copyright = source.copyright;

								// A cancel arriving from onStartCommand during this call is picked
								// up by the isCancelled check below.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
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

						// Saving follows the EXPANDED broadcast, so receivers hear about the new
						// playlist before the save result.
						if (save)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start before the intent is queued, which lets a cancel
	 * reach a job still running in onHandleIntent. The cancel intent is still passed to super and
	 * later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which again cancels a pending or running loader or
				// expander unless status is SAVING.
				stopSelf();
			}
		}

		// super queues the intent for onHandleIntent and supplies the restart mode.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Any path that misses the success return falls through to ERROR_SAVING: null playlist, null
	 * or empty filename, or an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so while status is SAVING onDestroy leaves this loader
			// uncancelled.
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

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that usually follows.
				editor.commit();
			}
		}
	}

}
