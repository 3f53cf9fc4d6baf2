/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Progress is kept in a volatile field and also
 * committed as a status name to private shared preferences, so other components can poll it
 * through the static readers. Load and expand place their result in a static current playlist that
 * save and later expands read. Cancel intents are acted on in onStartCommand on the main thread,
 * before queueing, by setting flags on the active loader or expander that the worker job checks
 * afterwards.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous background
 * loading, expanding, and saving of playlists.
 */
public class Audio271985_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file and key under which setStatus stores the enum name that readStatus parses
	 * back.
	 */
	private static final String SHARED_PREF_FILE_NAME = "com.mivorio.dev662530.app754365.Audio271985.PlaylistManager";
	private static final String STATUS_SHARED_PREF_NAME = "STATUS";
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev662530.app754365.Audio271985.PlaylistManager.";
	
    // Broadcast Actions
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    
    // IntentService Actions
    private static final String ACTION_LOAD_PLAYLIST = BROADCAST_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = BROADCAST_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = BROADCAST_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";

    // IntentService Extra Names
    private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app754365.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * 60*60*1000*24 = 86,400,000 ms; a load intent without a max-age extra uses this.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 60L*60L*1000L*24L;	// 24 Hours in milliseconds

	/**
	 * Static, so it outlives each service instance; a load or expand sets it before broadcasting,
	 * and a save intent or a later expand reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile fields are written on the main thread by onStartCommand and onDestroy and read on
	 * the worker thread by onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel intent this stays true for the rest of this instance; a new instance
	 * starts false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, for loading or saving, so a cancel reaches the current job.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_FILE_NAME, MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains(STATUS_SHARED_PREF_NAME)) {
    		status = PlaylistStatus.valueOf(
    			prefs.getString(
    				STATUS_SHARED_PREF_NAME, 
    				PlaylistStatus.UNKNOWN.name()
    			)
    		);
    	}

		return status;
    }

	/**
	 * These predicates read the stored status, not the instance field, so they work from any
	 * context without the service running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    public Audio271985_PlaylistManager() {
        super("Audio271985_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel is handled here rather than in onHandleIntent because that queue is
			// blocked by the running job until it finishes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Ends the service, which triggers onDestroy and its cancellation checks.
				stopSelf();
			}
		}
        
        // The intent is still queued; onHandleIntent ignores a cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not flagged as cancelled
		// during teardown.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                        
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Null and empty names are both rejected with ERROR_LOADING and no load attempt.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else {
                    // Sets status to STALE, FRESH, NOT_FOUND or ERROR_LOADING, or leaves LOADING
                    // when the loader reports cancelled or failed.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel signals overrides a successful result.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	// If canceled while loading, don't return the playlist by intent
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                    	if (playlist != null) {
                            // Notify that the playlist has been loaded
                        	final Intent loadedIntent = new Intent();
                        	loadedIntent.setAction(Audio271985_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Stored before broadcasting so receivers can fetch it with
                        	// getCurrentPlaylist; the intent carries only the filename.
                        	currentPlaylist = playlist;
                        	loadedIntent.putExtra(Audio271985_PlaylistManager.EXTRA_FILENAME, filename);

                         	sendBroadcast(loadedIntent);    
                    	}
                    }
                    else {
                    	// If not loaded, let caller know, and don't return the playlist by intent
                    	final Intent notLoadedIntent = new Intent();
                    	notLoadedIntent.setAction(Audio271985_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The status lets receivers tell why: STALE, NOT_FOUND or ERROR_LOADING,
                    	// or LOADING when the loader failed without throwing.
                    	notLoadedIntent.putExtra(Audio271985_PlaylistManager.EXTRA_STATUS, status.name());
                    	notLoadedIntent.putExtra(Audio271985_PlaylistManager.EXTRA_FILENAME, filename);

                    	sendBroadcast(notLoadedIntent);    
                    }
                }
            } 
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            
            	// Snapshot of the static playlist, so a concurrent setCurrentPlaylist does not
            	// change the source mid-expand.
            	final Playlist oldPlaylist = currentPlaylist;
            	
            	Playlist playlist = null;
            	String playlistId = null;
            	String filename = null;
				
                boolean saveAfterExpanding = false;

                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
	                // Each resource id defaults to 0 when its extra is absent.
	                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	                filename = intent.getStringExtra(EXTRA_FILENAME);
					
	                // A null filename passes the empty check, so with the flag set savePlaylist
	                // runs and reports ERROR_SAVING after the EXPANDED broadcast.
	                saveAfterExpanding = (!"".equals(filename))
	                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
	                // Expand the playlist
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylist.id);
	            		return;
	            	}
	            	else if (oldPlaylist != null) {
		                final Resources res = getResources();
		                if (res != null) {
		                	// Assigned to the field before expanding so a cancel intent arriving
		                	// meanwhile can reach it.
		                	expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
		                	if (expander != null) {
		                		final String[] files = res.getStringArray(files_res_id);
		                		final String[] titles = res.getStringArray(titles_res_id);
		                		final String[] descriptions = res.getStringArray(descriptions_res_id);
		                		final String[] track_types = res.getStringArray(track_types_res_id);

		                		// Metadata is copied from the old playlist so the expanded one
		                		// keeps it; only the track lists come from resources.
		                		expander.lastModified = oldPlaylist.lastModified;
		                		expander.author = oldPlaylist.author;
		                		expander.description = oldPlaylist.description;
		                		expander.version = oldPlaylist.version;
    	                	
		                		// The four arrays are passed in matching order: files, titles,
		                		// descriptions, track types.
		                		playlist = expander.expand(files, titles, descriptions, track_types).build();
		                	}
		                }
	            	}
	            	
	            	// Checked after expand returns, since cancel only flags the expander and the
	            	// result must then be discarded.
	            	if (expander != null && expander.isCancelled()) {
	            		// If cancelled while expanding, let caller know, 
	            		// and don't return the playlist by intent
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            	else if (playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	                	if (playlist != null) {
	                        // Notify that the playlist has been loaded and expanded
	                    	final Intent loadedIntent = new Intent();
	                    	loadedIntent.setAction(Audio271985_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
	                    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// The expanded playlist replaces the old one as the shared current
	                    	// playlist.
	                    	currentPlaylist = playlist;
	                    	loadedIntent.putExtra(Audio271985_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	                    	sendBroadcast(loadedIntent);    
	                	}
	            	
	            		// Will broadcast a separate message and save the playlist
	            		// if flag is set
	                	if (saveAfterExpanding) {
	                		// Save moves status on from EXPANDED and sends its own SAVED or ERROR
	                		// broadcast.
	                		savePlaylist(playlist, filename);
	                	}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
                } 
                else {
                	// If oldPlaylist wasn't set correctly, let caller know, 
                	// and don't return the playlist by intent
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                }
            } 
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds; if nothing was loaded or expanded it
                // is null and ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);            
            } 
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand()
            }
        }
    }

	/**
	 * Every branch calls this before broadcasting, because broadcasts read the field for their
	 * status extra.
	 */
	private void setStatus(PlaylistStatus status) {
		// Set local status and store it in shared
		// preferences.
		this.status = status;

    	SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS_SHARED_PREF_NAME, status.name());
    			// commit writes synchronously, so the stored status is already updated when the
    			// following broadcast goes out.
    			editor.commit();
    		}
    	}
    }
	
    /**
     * The status extra comes from the field, so the caller must set the failure status first; null
     * filename or id extras are omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);    
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before touching the loader, so bad input reports ERROR_SAVING without replacing
        // store.
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
        }
        
    	setStatus(PlaylistStatus.SAVING);
        // Replacing store lets onStartCommand target this save, while onDestroy skips it because
        // status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null) {
			try {
				store.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	
	        	final Intent savedIntent = new Intent();
	        	savedIntent.setAction(Audio271985_PlaylistManager.ACTION_PLAYLIST_SAVED);
	        	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	savedIntent.putExtra(Audio271985_PlaylistManager.EXTRA_FILENAME, filename);
	
		        sendBroadcast(savedIntent);    
		        return;
        	} 
	        catch (IOException e) {
				// Only IOException is caught; control then falls through to ERROR_SAVING and an
				// error broadcast.
				e.printStackTrace();
	        }
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
        store = new Playlist.PlaylistLoader();
        if (store != null) {
			try {
				// Taken before load so time spent loading does not count toward the file's age.
				final long now = System.currentTimeMillis();
        		store.load(this, filename);
        		
        		if (store.isCancelled() || store.isFailed()) {
        			// Cancelled or already finished: nothing to read
        		}
        		else {
	        		// Age is now minus the loader's timestamp in milliseconds.
	        		final long fileAgeMilliSecs = now - store.timestamp;
        			// With the 86,400,000 ms default, a file stamped 90,000,000 ms ago is STALE; a
        			// future timestamp gives a negative age and is also STALE; a max age of 0 or
        			// less disables the check.
        			if (maxAgeMillisecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMillisecs)) {
        				setStatus(PlaylistStatus.STALE);
        			}
        			else {
		        		// Only fresh files are read, so a stale one returns null and the caller
		        		// broadcasts NOT_LOADED with STALE.
		        		playlist = store.read(this);
        				setStatus(PlaylistStatus.FRESH);
        			}
        		}
        	} 
	        catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } 
	        catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
    	return playlist;
    }
}
