package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that expands, saves and loads playlists on one worker thread, one intent at a
 * time. Status is mirrored into shared preferences so other components can read it through
 * readStatus without holding this instance.
 */
public class Audio271984_PlaylistManager extends IntentService {

	// A static reference to a playlist that can be accessed by the client
	private static Playlist currentPlaylist = null;
	
	// Current status of the manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these from the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader storage = null;
	/**
	 * Set by a CANCEL intent and never reset here, so every later intent on this instance sees it.
	 */
	private volatile boolean cancelled = false;
	
	// Default constructor sets the service name
	public Audio271984_PlaylistManager() {
		// Also names the worker thread.
		super("Audio271984_PlaylistManager");
	}	
	
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio271984_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Utility method to retrieve the current status of the PlaylistManager from the 
	 * shared preferences.
	 * @return PlaylistStatus the current status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		
		// Stays UNKNOWN when nothing has been stored yet. A stored string that is not a constant
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio271984_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns true if the PlaylistManager is currently expanding a playlist.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is currently loading or expanding a playlist.
	 */
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Returns true if the PlaylistManager is currently saving or expanding a playlist.
	 */
	static boolean isSaving(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Broadcasts an error when expanding, loading or saving because of a cancellation or exception.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is at this moment, so callers must call setStatus before
		// broadcastError.
		broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null)
			broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", playlistFilename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
		
	}	

	/**
	 * Loads a playlist from local storage.
	 * @param maxAgeInMs The playlist will be ignored (not loaded) if it is older than maxAgeInMs.
	 */
	private Playlist loadPlaylist(String storageName, long maxAgeInMs) {
		
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the age.
				long timeNow = System.currentTimeMillis();
				storage.load(this, storageName);
		
				// Nothing more to do if the load was cancelled or failed.
				if (!storage.isCancelled() && !storage.isFailed()) {
		
					// The age of the playlist is now - timestamp (in ms). If the maxAgeInMs parameter is
					// greater than zero, check that the playlist is at least this new. If not, don't load it.
					// If the age is negative, don't load.
					long age = timeNow - storage.timestamp;
					// With maxAgeInMs 86400000 and a timestamp 90000000 ms ago, the age exceeds
					// the limit and the result is STALE. A zero or negative maxAgeInMs turns off
					// both the age check and the negative-age check.
					if (maxAgeInMs > 0L && (age < 0L || age > maxAgeInMs))
						setStatus(PlaylistStatus.STALE);
					else {
						// Extract the playlist from the loader then update the status
						// which signals it is ready for use!
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}

				}
		
			} catch (FileNotFoundException fnfe) {
				
				// Playlist not found
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				
				// There was some problem reading the playlist into memory
				ioe.printStackTrace();
				// A loader that reports failure without throwing leaves the status at LOADING. The
				// caller then broadcasts NOT_LOADED with that status.
				setStatus(PlaylistStatus.ERROR_LOADING);
			
			}
		}
		// Null for every outcome except FRESH.
		return playlist;
	}
	
	/**
	 * Saves a finished playlist and broadcasts results.
	 */
	private void savePlaylist(Playlist playlist, String storageName) {

		// Save the playlist to a file
		if (playlist != null && storageName != null && !"".equals(storageName)) {
			// Repeats SAVING when called from EXPAND, so readers no longer see EXPANDING while the
			// file is written.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null)
				return;
			
			try {
				storage.save(this, storageName);
				setStatus(PlaylistStatus.SAVED);
				
				// Notify the UI that a playlist has been saved.
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", storageName);
				sendBroadcast(broadcast);
				// Return early so a successful save skips the error path below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		// No playlist, storage name not set or writing failed -- report an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// storageName may be null here; broadcastError then omits the filename extra.
		broadcastError(storageName, null);
	}
	
	/**
	 * Sets the status of the playlist being processed by the Playlist Manager and stores it in 
	 * the shared preferences.
	 */
	private void setStatus(PlaylistStatus st) {

		// Set the status in the instance variable
		status = st;
		
		// Store it in shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", st.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Unless saving, cancel a pending or running load prior to destruction.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// Expands template playlist in currentPlaylist using the media supplied in the resources
			if ("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.action.EXPAND".equals(action)) {
				// Set before any checks, so even the early error paths below first report
				// EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistTemplate = Audio271984_PlaylistManager.currentPlaylist;
				String playlistTemplateId = null;
				Playlist playlist = null;
				if (playlistTemplate != null) {
					playlistTemplateId = playlistTemplate.id;
					// Missing resource extras default to 0, which is not a valid id, so all four
					// arrays must be supplied.
					int filesArrayId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && 
						intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Check if we've been cancelled (prior to starting some lengthy processing)
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplate.id);
						return;
					} else if (playlistTemplate != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
							if (expander != null) {
								
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								
								expander.description = playlistTemplate.description;
								expander.imageUrl = playlistTemplate.imageUrl;
								expander.author = playlistTemplate.author;
								expander.link = playlistTemplate.link;
								
								// Set up the expander and expand the playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
						
					}
					
					// Report a cancellation or a failed expansion, otherwise publish the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplateId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							
							// Broadcast to inform the UI we have a new playlist expanded
							// in the playlist manager's 'currentPlaylist'.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers of PLAYLIST_EXPANDED read the
							// new playlist.
							Audio271984_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						
						// Save the expanded playlist if requested
						if (save)
							savePlaylist(playlist, filename);
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistTemplateId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			
			// Saves the static 'currentPlaylist' into local storage
			} else if ("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.action.SAVE".equals(action)) {
				// Set here and again inside savePlaylist when the arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the playlist to a file
				savePlaylist(Audio271984_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME"));

			// Loads the 'currentPlaylist' from local storage.
			} else if ("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String storageName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// Playlist filename is not set!
				if (storageName == null || "".equals(storageName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(storageName, null);
					return;
				}

				Playlist playlist = loadPlaylist(storageName, maxAgeInMillis);
				
				// Report a cancellation if the service, the loader or the expander was cancelled.
				if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(storageName, null);
				} else if (playlist != null) {
					
					// Set the 'currentPlaylist' to be the loaded one, then broadcast the fact.
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers of PLAYLIST_LOADED read the new
						// playlist.
						Audio271984_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", storageName);
						sendBroadcast(broadcast);
					}
					
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries NOT_FOUND, STALE, ERROR_LOADING, or LOADING, as set by loadPlaylist.
					broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", storageName);
					sendBroadcast(broadcast);
				}
				return;
				
			} else if ("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Cancellation is handled in onStartCommand.
				
			}
		}		
		
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here on the main thread, so it takes effect at once instead of waiting
			// behind the intent now running on the worker.
			if ("com.mivorio.dev662530.app754365.Audio271984.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				
				// Cancel the current load if in progress
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// Cancel any expansion if in progress
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
