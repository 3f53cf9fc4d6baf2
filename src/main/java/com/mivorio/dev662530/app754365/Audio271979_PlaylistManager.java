/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * request at a time on the IntentService worker thread. The caller picks the operation by intent
 * action and passes its parameters as extras. Each step writes a PlaylistStatus to a private
 * SharedPreferences file, which the static isLoading/isExpanding/isSaving helpers read back.
 * Results go out as broadcasts, while the playlist itself is handed over through a static field
 * that expand and save also read. Cancel intents are caught in onStartCommand on the main thread
 * and flip volatile flags that the worker checks after each step.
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

/**
 * Background service that loads, expands and saves playlists.
 * The current state is kept in shared preferences so that activities can query it,
 * and every result is reported through a broadcast.
 * A cancel request is handled in onStartCommand() so that it takes effect while
 * another intent is still being processed.
 */
public class Audio271979_PlaylistManager extends IntentService {
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, which is why it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recently created loader, whether it is loading or saving, so that
	 * onStartCommand and onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the most recently created expander so a cancel request can reach it while the
	 * expansion runs.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The most recently loaded or expanded playlist, shared with the activity.
	 */
	private static Playlist playlist;
	
	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio271979_PlaylistManager() {
		super("Audio271979_PlaylistManager");
	}

	/**
	 * Returns null until a load, an expansion or setPlaylist has stored a playlist.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}

	/*
	 *  Loads the playlist stored under the given file name.
	 *  Returns null when loading was cancelled, failed, or the stored data is older than expiryAgeMillis.
	*/
	private Playlist loadPlaylist(String filename, long expiryAgeMillis) {
		Playlist pl = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					// ------------------------------------------------------------
					// cancelled or failed: nothing to return.
					// ------------------------------------------------------------
				} else {
					// Example: with now 100,000,000 ms and a stamp of 10,000,000 ms, the age is
					// 90,000,000 ms. That exceeds the default limit of 86,400,000 ms, so the
					// playlist is STALE.
					long expanderAgeMillis = currentTimeMillis - this.loader.timestamp;
					// An expiry of zero or less turns the age check off. A negative age, meaning a
					// stamp later than now, also counts as stale.
					if (expiryAgeMillis > 0 && (expanderAgeMillis<0 || expanderAgeMillis>expiryAgeMillis)) {
						// ----------------------------------------------------------------
						// Stored playlist is stale.
						// ----------------------------------------------------------------
						pl = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is only read on the fresh path; stale, cancelled and failed
						// loads return null.
						pl = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH); 
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return pl;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name, so only setStatus should
	 * write this key.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(Audio271979_PlaylistManager.SERVICE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
        	status = PlaylistStatus.valueOf(
        			prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
        		);
        }
		return status;
	}
	/**
	 * Lets another component provide the playlist that a later expand or save intent works on.
	 */
	static void setPlaylist(Playlist pl) {
		Audio271979_PlaylistManager.playlist = pl;
	}
	
	/**
	 * notSaved is cleared only after save returns without an exception. A null playlist, a null or
	 * empty file name, or an IOException all end in ERROR_SAVING and an error broadcast that
	 * carries the file name.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean notSaved = true;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces this.loader, so a cancel arriving now targets the save.
			this.loader = new Playlist.PlaylistLoader(pl);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					notSaved = false;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (notSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}
	/**
	 * Writes the field first and then persists the enum name with commit(), which writes
	 * synchronously, so readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(Audio271979_PlaylistManager.SERVICE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(STATUS_KEY, status.name());
        		editor.commit();
        	}
        }
	}
	/**
	 * Extras are added only when non-null. The status extra is the current field value, so callers
	 * set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_ERROR);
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
	
	final static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	final static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	final static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A running save is left alone, while a pending or running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expander that is pending or running is cancelled whatever the status is.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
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
	    		// The default is 24 h, which is 86,400,000 ms.
	    		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	    		if (filename != null && !"".equals(filename)) {
	    			final Playlist pl = loadPlaylist(filename, maxAge);
	    			// Cancellation is checked before the result, so a cancelled load reports
	    			// CANCELLED_LOADING even if a playlist was read.
	    			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			} else {
	    				if (pl != null) {
	    					if (pl != null) {
	    						final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is shared through the static reference
								// instead of being put into the intent.
								Audio271979_PlaylistManager.playlist = pl;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
	    					}
			    		} else {
			    			final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reports failure
							// without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
			    		}
	    			}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		// ---------------------------------------------------------------------------------
	    		// Expands the current playlist with the tracks from the given string-array resources
	    		// and optionally saves the result.
	    		// ---------------------------------------------------------------------------------
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Expansion works on the shared playlist, so a load or setPlaylist must come
	    		// first; a null playlist gives ERROR_EXPANDING with no ids.
	    		final Playlist currentPlaylist = Audio271979_PlaylistManager.playlist;
	    		if (currentPlaylist != null) {
	    			final String playlistId = currentPlaylist.id;
			    	// Each resource id extra defaults to 0 when absent, and the ids are passed to
			    	// getStringArray unchecked.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name makes the first test true, so with the save flag set,
					// savePlaylist is reached and reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
			    	Playlist pl = null;
			      	// A cancel that arrived before this point skips the expansion entirely.
			      	if (this.cancelled) {
			       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			       		broadcastError(null, currentPlaylist.id);
			       		return;
	        		} else if (currentPlaylist != null) {
			    		Resources res = getResources();
			    		if (res != null) {
			    			this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
			    			if (this.expander != null) {
					    		String[] files = res.getStringArray(filesResId);
					    		String[] titles = res.getStringArray(titlesResId);
					    		String[] descriptions = res.getStringArray(descriptionsResId);
					    		String[] trackTypes = res.getStringArray(trackTypesResId);
					    		
								// The options, attributes, properties and extras of the current
								// playlist are copied onto the expander so the built playlist
								// carries them over.
								this.expander.options = currentPlaylist.options;
								this.expander.attributes = currentPlaylist.attributes;
								this.expander.properties = currentPlaylist.properties;
								this.expander.extras = currentPlaylist.extras;
								pl = this.expander.expand(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
	        		}
	        		// Cancellation wins over a built result, as in the load path.
	        		if (this.expander != null && this.expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		} else if (pl != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			if (pl != null) {
		        			// ------------------------------------------------------
		        			// Set this new playlist as the current playlist
		        			// ------------------------------------------------------
		        			final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio271979_PlaylistManager.playlist = pl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(broadcastIntent);
		        		}
	        			// The save runs after the EXPANDED broadcast, so the stored status moves
	        			// on to SAVING and then SAVED or ERROR_SAVING.
	        			if (save) {
	        				savePlaylist(pl, filename);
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
    			// Saves the shared playlist; a null playlist or file name leads to ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			this.savePlaylist(Audio271979_PlaylistManager.playlist, intent.getStringExtra(EXTRA_FILENAME));
	    	} else if (ACTION_CANCEL.equals(action)) {
		    	// --------------------------------------------------------------------------------------------------------------------------
	    		// NO ACTION - CANCEL IS HANDLED BY onStartCommand
		    	// --------------------------------------------------------------------------------------------------------------------------
	    	}
    	}
    }
    /**
     * Called for every start request. A cancel request stops the running load or expansion
     * and the service itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
    	// Runs on the main thread, so it can set the volatile flags while onHandleIntent is still
    	// busy with an earlier intent.
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		this.cancelled = true;
	    		if (this.loader != null) {
	    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (this.expander != null) {
	    			this.expander.cancel();
	    		}
	    		stopSelf();
	    	}
    	}
    	// The superclass queues every intent, cancel included, which onHandleIntent then ignores.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Action strings that select the operation in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLISTMANAGER_ERROR = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys used for both requests and broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Used as the SharedPreferences file name by setStatus and readStatus.
     */
    private static final String SERVICE_NAME = "com.mivorio.dev662530.app754365.Audio271979.PlaylistManager";
    
    /**
     * Key under which the enum name of the status is stored.
     */
    private static final String STATUS_KEY = "STATUS";
	
	
}
