package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread and
 * reports each outcome by broadcast. CANCEL is handled in onStartCommand on the main thread, which
 * is why the fields it touches are volatile. The status is also written to SharedPreferences so
 * the static getters can read it without a service instance.
 */
public class Audio271691_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the playlist status.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES_KEY = "com.mivorio.dev662530.app754365.Audio271691.PlaylistManager";
	
	/**
	 * Preferences key for getting or setting the Playlist status. 
	 * @see {@link PlaylistStatus}
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Action that tells the intent service to load a playlist.
	 */
	public static final String ACTION_LOAD = 
			"com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.action.LOAD";

	/**
	 * Action that tells the intent service to expand the current playlist.
	 */
	public static final String ACTION_EXPAND = 
			"com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.action.EXPAND";
	
	/**
	 * Action that tells the intent service to save the current playlist.
	 */
	public static final String ACTION_SAVE = 
			"com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.action.SAVE";
	
	/**
	 * Action that tells the intent service to cancel loading, expanding, and
	 * saving. It ignores any Extras in the Intent.
	 */
	public static final String ACTION_CANCEL = 
			"com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.action.CANCEL";

	/**
	 * Tells interested broadcast receivers that this IntentService
	 * successfully loaded the playlist file named in the 
	 * {@link #EXTRA_FILENAME} extra. 
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Tells interested broadcast receivers that this IntentService could NOT
	 * load the playlist file named in the {@link #EXTRA_FILENAME} extra and
	 * gives the reason why in the {@link #EXTRA_STATUS} extra. 
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Tells interested broadcast receivers that this IntentService
	 * successfully expanded the playlist whose ID is in the
	 * {@link #EXTRA_PLAYLIST_ID} extra. 
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Tells interested broadcast receivers that this IntentService
	 * successfully saved a playlist to a file named as found in the 
	 * {@link #EXTRA_FILENAME} extra. 
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast when loading, expanding or saving a playlist fails or is
	 * cancelled. The status is in the {@link #EXTRA_STATUS} extra.
	 */
	public static final String BROADCAST_ERROR = 
			"com.mivorio.dev662530.app754365.Audio271691.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra name for the file name of the playlist. 
	 */
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";

	/** 
	 * Extra name for the {@link PlaylistStatus} of the playlist operation.
	 */
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra name for the maximum age in milliseconds a playlist file may have
	 * to be used. Defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** 
	 * <b>Integer</b>, not {@link String}, extra name for the id of the
	 * string-array resource with the files for playlist expansion.
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
	
	/** 
	 * <b>Integer</b>, not {@link String}, extra name for the id of the
	 * string-array resource with the track titles for playlist expansion.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
	
	/** 
	 * <b>Integer</b>, not {@link String}, extra name for the id of the
	 * string-array resource with the track descriptions for playlist expansion.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** 
	 * <b>Integer</b>, not {@link String}, extra name for the id of the
	 * string-array resource with the track types for playlist expansion.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Boolean extra name for whether or not to save the expanded playlist
	 * to the file named in {@link #EXTRA_FILENAME}.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra name for the unique playlist ID.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * A reference to the most recently loaded or expanded Playlist. May be
	 * null.
	 */
	private static Playlist currentPlaylist = null;
	
	// Members
	
	/**
	 * The loader (or saver) used by the current playlist operation.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * The expander used by the current expand operation.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Has a CANCEL intent been received by this service?
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the status of the current playlist operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * The system creates the service through this no-argument constructor; the name labels the
     * worker thread.
     */
    public Audio271691_PlaylistManager() {
        super("Audio271691_PlaylistManager");
    }

    /**
     * A package-private getter to return the value of the static member
     * {@link #currentPlaylist}.
     * @return the most recently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
    	// Static, so it outlives each service instance: a playlist loaded by one start can be
    	// expanded or saved by a later one.
    	return currentPlaylist;
    }
    
    /**
     * Loads the playlist from storage according to the passed-in file name
     * and returns the playlist object. Returns null if there was an error. 
     *
     * @param filename the file name of the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist p = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
        	try {
        		// Taken before load() so that the time spent opening the file does not count
        		// toward its age.
        		long nowMillisecs = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
				
        		// Only load the playlist if the loader was neither cancelled
        		// nor failed.
				if (!playlistLoader.isCancelled()
					&& !playlistLoader.isFailed()) {
					
					// But is it the right age?
					long playlistAgeMillisecs = 
							nowMillisecs - playlistLoader.timestamp;
					// A max age of zero or less turns the age check off. With the default
					// 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000 ms and
					// is STALE. A timestamp in the future is also treated as stale.
					if (maxAgeMillisecs > 0 && 
						(playlistAgeMillisecs < 0 || // file's newer than now?!
						 playlistAgeMillisecs > maxAgeMillisecs)) { // file's too old?
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.read(this); // loads the playlist
						setStatus(PlaylistStatus.FRESH);
					}

				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        	
        }
        // Null when the file is stale, missing, unreadable, or the loader was cancelled or failed.
        // In the last two cases no status is set here.
        return p;
    }
    
    /**
     * Returns the status of the playlist load/expand/save operation, or 
     * PlaylistStatus.UNKNOWN if the status is not known.
     * @return the stored status.  
     * @see {@link PlaylistStatus}. 
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// UNKNOWN when nothing is stored. The stored value must be a PlaylistStatus name, as
    	// setStatus writes; valueOf throws IllegalArgumentException for any other string.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences playlistManagerPreferences = context.
        		getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_KEY, MODE_PRIVATE);
        if (null != playlistManagerPreferences) {
        	if (playlistManagerPreferences.contains(STATUS)) {
            	result = PlaylistStatus.valueOf(playlistManagerPreferences.
            			getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
    	return result;
    }

    /**
     * A package-private setter for the static member
     * {@link #currentPlaylist}.
     * @param p the most recently loaded or expanded playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * Saves the given playlist to the given file and broadcasts the result.
     * @param playlistToSave the playlist to save.
     * @param filename the file to save to.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
    	// 0. Return if there's no playlist to save.
    	if (null == playlistToSave) {
			// The filename is still passed so receivers can tell which save failed.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        	return;
    	}
    	
    	// 1. Return if there's no file name to save to.
    	if (null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        	return;
    	}
    	
        // 2. Record that saving has started.
		setStatus(PlaylistStatus.SAVING);
		
		// 3. Save it!
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
    	if (null == playlistLoader) {
    		return;
    	}
    	try {
			// SAVED is recorded only when save() returns without throwing.
			playlistLoader.save(this, filename);
			
			// 4. Tell the Activity
			setStatus(PlaylistStatus.SAVED);
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		sendBroadcast(broadcastIntent);
    		
    		// 5. Exit this method
    		return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// 6. If the IOException was thrown, then the playlist wasn't saved,
		// so tell the Activity.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached only when save() threw.
		broadcastError(filename, null);
    }
    
    /**
     * Sets the status of the most recent playlist save/load/expand operation
     * and stores it in the preferences.
     * @param newStatus the status of the most recent playlist operation.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The field feeds broadcastError and onDestroy, so it must be set before either is called.
    	// commit() writes synchronously, so getStatus sees the new value before any broadcast that
    	// follows.
    	status = newStatus;
    	SharedPreferences playlistManagerPreferences = 
    			getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_KEY, MODE_PRIVATE);
		if (null != playlistManagerPreferences) {
	    	SharedPreferences.Editor editor = playlistManagerPreferences.edit();
	    	if (null != editor) {
				editor.putString(STATUS,
					newStatus.name());
		    	editor.commit();
	    	}
		}
    }
    
    /**
     * Broadcasts the error associated with loading, expanding, or saving
     * a playlist. It records this {@link #status} in the extra field
     * EXTRA_STATUS. 
     * @param filename the name of the file that caused the error or null.
     * @param playlistId the ID of the playlist that caused the error or null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum name string; receivers convert it back with
		// PlaylistStatus.valueOf.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns true if the stored status is EXPANDING, false otherwise.
     * @return true if the stored status is EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    /**
     * Returns true if the stored status is LOADING or EXPANDING, false 
     * otherwise.
     * @return true if the stored status is LOADING or EXPANDING, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus retrievedStatus = getStatus(contextWrapper);
    	return PlaylistStatus.LOADING == retrievedStatus || 
    			PlaylistStatus.EXPANDING == retrievedStatus; 
    }
    
    /**
     * Returns true if the stored status is SAVING or EXPANDING, false 
     * otherwise.
     * @return true if the stored status is SAVING or EXPANDING, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus retrievedStatus = getStatus(contextWrapper);
    	return PlaylistStatus.SAVING == retrievedStatus || 
    			PlaylistStatus.EXPANDING == retrievedStatus; 
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * {@inheritDoc}
	 * Cancels any running loader and expander.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running loader unless a save is in progress.
		if (PlaylistStatus.SAVING != status) {
			if (null != playlistLoader) {
				if (playlistLoader.isRunning()
					|| playlistLoader.isPending()) {
					// Cancel the loader!
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != playlistExpander) {
			if (playlistExpander.isRunning()
				|| playlistExpander.isPending()) {
				// Cancel the expander!
				playlistExpander.cancel();
			}
		}
		// Called after cancelling, so running work sees the cancelled state before IntentService
		// quits its worker looper.
		super.onDestroy();
	}
	
    /**
     * Handles loading, expanding, or saving the playlist as appropriate.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the stored status is left unchanged.
        if (null == intent) {
        	return;
        }
        
        Playlist resultPlaylist = null;
        
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before validation so isLoadingOrExpanding reports true for the whole operation,
			// including the invalid-extras path.
			setStatus(PlaylistStatus.LOADING);
			
			// 0. Get and validate the extras.
        	final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);        	
        	// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. It is computed in int, which
        	// fits, and then widened to long.
        	final long maxAgeMillisecs = intent.
        			getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        	if (null == loadFilename || "".equals(loadFilename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(loadFilename, null);
        		return;
        	}

        	// 1. Load the playlist
        	resultPlaylist = loadPlaylist(loadFilename, maxAgeMillisecs);

        	// 2. Stop if the service, the loader or the expander was cancelled
        	if (cancelled 
        		|| null != playlistLoader && playlistLoader.isCancelled() 
        		|| null != playlistExpander && playlistExpander.isCancelled()) {
        		// Checked after loading, so even a successfully loaded playlist is discarded and
        		// reported as CANCELLED_LOADING through BROADCAST_ERROR.
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(loadFilename, null);
        		return;
        	}
        	
        	// 3. Broadcast
        	if (null != resultPlaylist) {
        		if (null != resultPlaylist) {
	        		// Tell the Activity the playlist has been loaded.
            		Intent loadedIntent = new Intent();
            		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The current playlist is replaced only on success; a failed load leaves the
            		// previous one in place.
            		currentPlaylist = resultPlaylist;
            		loadedIntent.putExtra(EXTRA_FILENAME, loadFilename);
            		sendBroadcast(loadedIntent);
        		}
	        	// 4. All done!
	        	return;
        	}
        	
    		// If the flow of control falls here, the playlist wasn't loaded.
    		Intent broadcastIntent = new Intent();
    		// EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
    		// loader failed without throwing.
    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    		broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
    		sendBroadcast(broadcastIntent);
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			boolean autosave = false;
			// 1. Record that expanding has started.
			setStatus(PlaylistStatus.EXPANDING);
			
			// 2. There's nothing to expand without a current playlist.
			final Playlist sourcePlaylist = currentPlaylist;
			// Expanding works only on a playlist that was loaded or expanded earlier.
			if (null == sourcePlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
			}
			
			// Captured up front so that the error broadcasts below name the source playlist.
			final String currentPlaylistId = sourcePlaylist.id;
        	// 3. Get the extras.
        	final int filesResId = intent.
        			getIntExtra(EXTRA_FILES_RES_ID, 0);        	
        	// All four resource ids must be supplied; 0 is not a valid resource id, and
        	// getStringArray throws Resources.NotFoundException for it.
        	final int titlesResId = intent.
        			getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.
        			getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.
        			getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String generatedFilename = 
        			intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test; savePlaylist then rejects it and reports
        	// ERROR_SAVING.
        	if (!"".equals(generatedFilename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				autosave = true;
			}
        	
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, sourcePlaylist.id);
        		resultPlaylist = null;
        		return;
        	}
        	
        	else if (null != sourcePlaylist) {
            	// 4. Expand the current playlist.
				Resources r = getResources();
				if (null != r) {
					// The expander copies the id and title, and the other metadata is copied
					// below, so the expanded playlist keeps the source's details.
					playlistExpander = 
							new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (null != playlistExpander) {
						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);
						playlistExpander.description = sourcePlaylist.description;
						playlistExpander.author = sourcePlaylist.author;
						playlistExpander.imageUrl = sourcePlaylist.imageUrl;
						playlistExpander.link = sourcePlaylist.link;
						resultPlaylist =
								playlistExpander.
								expand(files, titles, descriptions, trackTypes).
								build();
					}
				}
        	}
			
        	// 5. Stop if the expander was cancelled
			if (null != playlistExpander && playlistExpander.isCancelled()) {
				// Checked after expanding, so a result produced while a cancel arrived is
				// discarded.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			
        	// 6.1. Broadcast because the operation was successful
        	if (null != resultPlaylist) {
        		// 6.1.1. Record that the operation succeeded.
        		setStatus(PlaylistStatus.EXPANDED);
        		
        		if (null != resultPlaylist) {
        			// Tell the Activity the playlist has been expanded.
            		Intent loadedIntent = new Intent();
            		loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Later SAVE intents therefore save the expanded playlist, not the one
            		// originally loaded.
            		currentPlaylist = resultPlaylist;
            		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
            				resultPlaylist.id);
            		sendBroadcast(loadedIntent);
        		}
        		
        		// 6.1.2. Save the expanded playlist if requested
            	if (autosave) {
            		// The EXPANDED broadcast is already sent, whatever the save result. The status
            		// then moves on to SAVING and then SAVED or ERROR_SAVING.
            		savePlaylist(resultPlaylist, generatedFilename);
            	}
            	
            	// 6.1.3. All done!
            	return;
        	}
        	
        	// 6.2. Broadcast because the operation failed
    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    		broadcastError(null, currentPlaylistId);
		}
		
		else if (ACTION_SAVE.equals(action)) {
			// Saves whichever playlist was last loaded or expanded; with none, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
    }

    /**
     * Handles cancelling the loading, expanding, or saving operation.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
	    	// Acted on here because the worker handles one intent at a time and would reach CANCEL
	    	// only after the running operation ends.
	    	if (ACTION_CANCEL.equals(action)) {
	    		// Never reset in this instance, so the flag lasts until the service is destroyed.
	    		cancelled = true;
	    		
	        	if (null != playlistLoader) {
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	
	        	if (null != playlistExpander) {
	        		playlistExpander.cancel();
	        	}
	        	
	        	// Stops the service even with other intents queued; IntentService's onDestroy
	        	// quits its looper, so queued intents are not handled.
	        	stopSelf();
	    	}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
}
