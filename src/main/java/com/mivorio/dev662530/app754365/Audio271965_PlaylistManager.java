/*
 * Runs playlist work as queued background jobs: loading a saved playlist file, expanding the
 * current playlist with string-array resources, and saving it. Callers send ACTION_* intents;
 * onHandleIntent handles them one at a time on the IntentService worker thread and reports each
 * outcome as a BROADCAST_* intent. The playlist in use is kept in a static field so it outlives
 * each service instance. Status is both held in a field and written to SharedPreferences, so the
 * static helpers can read it from any context without a running service. A cancel intent is caught
 * in onStartCommand, on the main thread, so it takes effect while a job is still running.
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
 * IntentService queues start intents and destroys the instance once the queue is empty, so
 * per-instance fields such as cancelled last only for one run of queued work.
 */
public class Audio271965_PlaylistManager extends IntentService {

	///////////////////////////////////////////////////////////////////////////
	// Intent actions
	///////////////////////////////////////////////////////////////////////////
	
	public static final String ACTION_LOAD = 
			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.action.CANCEL";

	/**
	 *  Intent extras
	 */
	/*Max age of playlist file to load.  Longer is considered stale. */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/*Playlist file name */
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
	/*Playlist id */
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
	/*Resource ID for title array to merge into the loaded playlist */
	public static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
	/*Resource ID for description array to merge into the loaded playlist */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			 "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/*Resource id for file names to merge into the loaded playlist */
	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
	/*Resource ID for track type array to merge into the loaded playlist */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			 "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/*Whether to save a playlist, e.g., after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The playlist status as a string, included as an extra with
	 * PLAYLIST_NOT_LOADED and ERROR.
	 */
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
	
	///////////////////////////////////////////////////////////////////////////
	// Intent broadcast actions
	///////////////////////////////////////////////////////////////////////////
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Sent after a LOAD that finished without cancellation but produced no playlist; EXTRA_STATUS
	 * tells why (for example STALE or NOT_FOUND).
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager.broadcast.ERROR";
	
	///////////////////////////////////////////////////////////////////////////
	// Instance members
	///////////////////////////////////////////////////////////////////////////
	
	// Maintained across manager object instantiations 
	private static Playlist currentPlaylist = null;

	// Set when a cancel action is received.
	private volatile boolean cancelled;
	
	// Current status of the manager and its current playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loader/saver object, in case it needs to be cancelled.
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * The volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	
	///////////////////////////////////////////////////////////////////////////
	// Public utility methods
	///////////////////////////////////////////////////////////////////////////
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status last saved by setStatus, falling back to UNKNOWN when no "STATUS" entry has
	 * been written yet.
	 */
	static PlaylistStatus getStatus(
			ContextWrapper context) {
		PlaylistStatus returnValue = 
				PlaylistStatus.UNKNOWN;
		SharedPreferences settings = null;

		settings = context.getSharedPreferences( 
				"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager", MODE_PRIVATE);
		
		if (settings != null 
				&& settings.contains("STATUS")) {
			returnValue = PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	/**
	 * Each of these checks rereads the stored status, so it reflects the last setStatus call of
	 * any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Instance methods
	///////////////////////////////////////////////////////////////////////////
	
	public Audio271965_PlaylistManager() {
		super("Audio271965_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because queued intents wait for the
			// running job; here the flag and the running loader or expander are stopped at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Stop a running load, save or expansion.
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The intent is still passed to super below and so is queued as well;
				// onHandleIntent ignores it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//Load a playlist from a file
				setStatus(PlaylistStatus.LOADING);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 hours. A value of 0 or less disables the age check
				// in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				
				if (filename != null 
						&& !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);

					//Don't broadcast playlist not loaded status if cancelled
					if (cancelled 
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						
						if (newPlaylist != null) {
							if (newPlaylist != null) {	
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before sending, so receivers
								// that call getCurrentPlaylist see the new one; status stays FRESH
								// as set by loadPlaylist.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);												
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING if the loader reported failure without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					//Missing filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				Playlist resultPlaylist = null;
				
				if (playlist != null) {
					
					//Save playlist id for error reporting
					String playlistId = playlist.id;

					/*IDs of extra arrays to add to new playlist. */
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty filename with the flag set leads to a save; a null filename
					// passes this test, and savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (
							!"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));
					
					//Cancel check before expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {

						if (playlist != null) {
							Resources mainResources = Audio271965_PlaylistManager.this.getResources();
							if (mainResources != null) {
								// A new expander per request keeps the id and title; the other
								// metadata is copied from the current playlist below so the result
								// carries it over.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = mainResources.getStringArray(filesResId);
									String[] titles = mainResources.getStringArray(titlesResId);
									String[] descriptions = mainResources.getStringArray(descriptionsResId);
									String[] trackTypes = mainResources.getStringArray(trackTypesResId);
								
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.link = playlist.link;
									playlistExpander.imageUrl = playlist.imageUrl;
								
									// The four arrays go to expand together, and build produces
									// the new playlist; a null result is reported as
									// ERROR_EXPANDING.
									resultPlaylist = playlistExpander.expand(files, titles, 
											descriptions, trackTypes).build();
								}
							}
						}
					}
					
					//Report cancellation instead of the result if cancelled
					if (playlistExpander != null 
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (resultPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							//Update the current playlist
							if (resultPlaylist != null) {	
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Same order as in LOAD: the static playlist is set before the
								// broadcast goes out.
								currentPlaylist = resultPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
										resultPlaylist.id);												
								sendBroadcast(broadcastIntent);
							}
							//If specified by intent, save the updated playlist
							if (saveAfterExpanding) {
								// Status moves from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING, each with its own broadcast.
								savePlaylist(resultPlaylist, filename);
							}
						} else {
							//Expanding error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					//Current playlist null, can't expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				//Save to the filename given in the intent
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//Do nothing, handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs after stopSelf or when the queue drains, and stops any work still pending or running.
	 */
	@Override
	public void onDestroy() {
		//Interrupt loading or expanding
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null 
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, failed or cancelled; the reason is
	 * left in status rather than returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				// The time is taken before load so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() 
						&& !playlistStore.isFailed()) {
					long fileAge = now - playlistStore.timestamp;
					// A maxAgeMillis of 0 or less accepts any age. Otherwise, with the 24-hour
					// default of 86,400,000 ms, a file stamped 90,000,000 ms before now gives
					// fileAge 90,000,000 and is STALE; a timestamp later than now gives a negative
					// age, which is STALE too.
					if (maxAgeMillis <= 0
							|| (fileAge >= 0
									&& fileAge <= maxAgeMillis)) {
						newPlaylist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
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
		return newPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end below as ERROR_SAVING
	 * with an error broadcast; only a save that completes returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a cancel or onDestroy can reach the saver.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (FileNotFoundException e) {
				//Handle below
				e.printStackTrace();
			} catch (IOException e) {
				//Handle below
				e.printStackTrace();
			}
		}
		//Save error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences( 
				"com.mivorio.dev662530.app754365.Audio271965.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status goes into EXTRA_STATUS, so callers must call setStatus before this;
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);					
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
