/*
 * Runs playlist LOAD, EXPAND and SAVE requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast with category DEFAULT. The working playlist
 * lives in a static field. LOAD replaces it with a playlist read from a file, EXPAND replaces it
 * with one built from string-array resources, and SAVE writes it out. Every stage goes through
 * setStatus, which writes both a volatile field and a private SharedPreferences entry, so the
 * static queries can read progress from any context without a service instance. CANCEL is handled
 * in onStartCommand on the main thread, where it flags and cancels the running loader or expander
 * before the queued work checks for it.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271687_PlaylistManager extends IntentService {
	/**
	 * Static, so a playlist loaded or expanded by one service run stays available to
	 * getCurrentPlaylist and to later EXPAND and SAVE intents after the service stops.
	 */
	private static Playlist	currentPlaylist	= null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the value last committed by setStatus and falls back to UNKNOWN when the key was never
	 * written. The stored name must match a PlaylistStatus constant, because valueOf rejects any
	 * other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so either query reports an expansion as in
	 * progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader	loader		= null;
	private volatile Playlist.PlaylistExpander	expander	= null;
	/**
	 * Set by CANCEL and never reset on this instance, so every later LOAD or EXPAND handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean					cancelled	= false;

	/**
	 * Mirrors the persisted status and fills the STATUS extra of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus				status		= PlaylistStatus.UNKNOWN;

	public Audio271687_PlaylistManager() {
		super("Audio271687_PlaylistManager");
	}

	/**
	 * Sends the current status name so receivers can tell cancellation, NOT_FOUND and other errors
	 * apart. The filename and id extras are omitted when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader created for saving is left alone while the status is SAVING, so destroying the
		// service does not mark an in-progress save as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
				// Defaults to one day. Zero or a negative value disables the age check in
				// loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a CANCEL that arrives mid-load discards
					// even a successful read and leaves currentPlaylist unchanged.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							if (loadedPlaylist != null) {
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
							}
							sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds whatever loadPlaylist recorded, for example STALE
							// or NOT_FOUND, which tells receivers why nothing was loaded.
							broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
				// swap the playlist during expansion.
				final Playlist selectedPlaylist = currentPlaylist;
				String id = null;
				if (selectedPlaylist != null) {
					id = selectedPlaylist.id;
					// The caller must supply all four array ids. A missing extra yields 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so only the boolean extra decides
					// the flag. savePlaylist then rejects the null name and broadcasts
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final Playlist expandedPlaylist;					

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expandedPlaylist = null;
						broadcastError(null, selectedPlaylist.id);
						return;
					} else if (selectedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(selectedPlaylist.id, selectedPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descrs = resources.getStringArray(descrsResId);
								final String[] types = resources.getStringArray(typesResId);

								// Copies the metadata that the expander constructor does not take,
								// so the expanded playlist keeps it.
								expander.author = selectedPlaylist.author;
								expander.genre = selectedPlaylist.genre;
								expander.album = selectedPlaylist.album;
								expander.imageUrl = selectedPlaylist.imageUrl;

								expandedPlaylist = expander.expand(files, titles, descrs, types).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// Cancellation is tested before success, so an expander cancelled mid-run
					// reports CANCELLED_EXPANDING even when build returned a playlist, and
					// currentPlaylist stays as before.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds. A null playlist ends in ERROR_SAVING
				// inside savePlaylist.
				final Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.action.CANCEL".equals(action)) {
				// it is handled in onStartCommand() when action is CANCEL
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread as the intent arrives, so it takes effect while the
				// worker thread is still busy. The CANCEL intent is still queued by super and
				// reaches onHandleIntent, where it does nothing.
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

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading so age is measured from the time of the request.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// With the default maxAge of 86,400,000 ms, a timestamp 90,000,000 ms old
					// gives STALE and null. A negative age, meaning a timestamp later than now, is
					// also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
	
					}
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it. A missing file is reported as NOT_FOUND, not as a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing loader lets CANCEL reach the saving loader. onDestroy skips it while
				// the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);

						// If the playlist was saved, broadcast the filename.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Every path without success ends here: a null playlist, a null or empty filename, or an
		// IOException. Each sets ERROR_SAVING and broadcasts an error.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns, from
	 * any thread or context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271687.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
