/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through a PlaylistLoader and checks its age. EXPAND rebuilds the static current playlist from
 * four string-array resources through a PlaylistExpander, and can save the result. SAVE writes the
 * current playlist. Every state change goes through setStatus, which keeps it in a volatile field
 * and in private SharedPreferences, so the static isLoading/isSaving/isExpanding/getStatus can
 * read it from any context. CANCEL is caught in onStartCommand on the main thread and marks the
 * loader or expander the worker is using.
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

public class Audio271683_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance and is reachable from the static
	 * accessors; a successful LOAD or EXPAND replaces it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; it is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL in onStartCommand and never reset, so once set it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load and each save, and kept in a field so the main thread can mark the one
	 * in progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio271683_PlaylistManager() {
		super("Audio271683_PlaylistManager");
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isSaving also returns true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string always comes from
	 * setStatus as an enum name, so valueOf maps it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in setStatus, or the status is never seen here.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager", MODE_PRIVATE);
		if(sharedPrefs != null) {
			if(sharedPrefs.contains("STATUS")) {status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));}
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		//	cancel any operations in progress, if necessary
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null) {if(playlistStore.isPending() || playlistStore.isRunning()) {playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Listen for cancel command
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if(intent != null) {
			action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent because queued intents wait
			// behind the current one, so only this path can reach work already running; the intent
			// is still passed on and reaches an empty branch later.
			if("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistStore != null) {playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
				if(playlistExpander != null) {playlistExpander.cancel();}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handle intent(s)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if(intent != null) {
			action = intent.getAction();
			if("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
				// Defaults to one day; zero or a negative value turns off the age check in
				// loadPlaylist.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is tested before the result, so a playlist returned after a
					// cancel is discarded.
					if(cancelled ||
						((playlistStore != null) && playlistStore.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
						//	Process cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(playlist != null) {
						//	Process complete
						if(playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH, as set by loadPlaylist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						//	Incomplete
						Intent errorIntent = new Intent();
						// Reached when loadPlaylist returns null without a cancel: the status is
						// then STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
						// failed without throwing.
						errorIntent.setAction("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(errorIntent);
					}
				} else {
					//	No filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if(playlist != null) {
					playlistId = playlist.id;
					// Each of the four array resource IDs defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
					boolean saveWhenDone = false;
					// A null filename also passes this test, so saveWhenDone can be true with no
					// name; savePlaylist then broadcasts ERROR_SAVING.
					if(!"".equals(fileName)) {
						if(intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
							saveWhenDone = true;
						}
					}
					// Checked once before expanding; a cancel that arrives during expand is seen
					// later through the expander's own flag.
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources resources = this.getResources();
						if(resources != null) {
							// Stored in the field before expand runs, so onStartCommand and
							// onDestroy can cancel it midway.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(playlistExpander != null) {
								String UUIDs[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String contentTypes[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								//	Expand track Uuids
								playlistExpander.description = playlist.description;
								playlistExpander.date = playlist.date;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.expand(UUIDs, titles, contentTypes, trackTypes).build();
							}
						}
					}
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						//	Process cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						//	Process complete
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before saving, so
							// getCurrentPlaylist and a later SAVE see the expanded version.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						//	Save expanded playlist, if necessary
						if(saveWhenDone) {
							// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						//	Incomplete
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					//	No current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself, and reports ERROR_SAVING when there is no
				// current playlist or no filename.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME"));
			} else if("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Load the specified playlist file, if it is recent enough
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			//	Read the file with the Playlist loader
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				long currentModified = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if(!playlistStore.isCancelled()) {
					if(!playlistStore.isFailed()) {
						// A timestamp in the future or older than maxAgeMillis gives STALE, and
						// the contents are then not read; for example, with maxAge 86,400,000 and
						// a timestamp 90,000,000 ms old, the file is stale.
						if((maxAgeMillis > 0) && ((currentModified - playlistStore.timestamp < 0) || (currentModified - playlistStore.timestamp > maxAgeMillis))) {
							setStatus(PlaylistStatus.STALE);
						} else {					
							playlist = playlistStore.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Save the specified playlist to a file
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING broadcast
		// below.
		if((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(playlistSavedIntent);
					// Returning here skips the error status and broadcast that end the method.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		//	Saving process terminated error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Set the finite state machine state
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager", MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast error message
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev662530.app754365.Audio271683.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, which holds the state set just before this call.
		errorIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {errorIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);}
		if(playlistId != null) {errorIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
		sendBroadcast(errorIntent);
	}
}
