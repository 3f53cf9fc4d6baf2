package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271694_PlaylistManager extends IntentService {
	private static final String TAG = "com.mivorio.dev662530.app754365.Audio271694.PlaylistManager";
	
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean   cancelled;
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * This is the last playlist that this service either loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * static accessor for the current playlist.
     */
    static Playlist getPlaylist() {
    	// This can be null before any LOAD or EXPAND succeeds, or after setPlaylist(null).
    	return currentPlaylist;
    }
    
	/**
	 * setPlaylist is only accessible within the package.
	 */
    static void setPlaylist(Playlist p) {
    	currentPlaylist = p;
    }

    /**
     * The status is read back from shared preferences, so any component can query it. It is
     * UNKNOWN if no status was ever written. Stored names must match PlaylistStatus constants, or
     * valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",  PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * Constructor.
     */
    public Audio271694_PlaylistManager () {
        // IntentService uses this name for its worker thread.
        super("Audio271694_PlaylistManager");
    }

    /**
     * onCreate -- calls through to IntentService.
     * 
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    /**
     * onDestroy -- Override so that we can stop any loader or expander still at work
     * 
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
    	// Cancel a loader that is still busy (unless we are saving), and an expander that is still busy.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		// The loader is only flagged CANCELLED here; stopping the read or write is left to the
    		// loader.
    		if (loader.isPending() || loader.isRunning()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    	    if (expander.isPending() || expander.isRunning()) {
    	    	expander.cancel();
    	    }
    	}
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @SuppressWarnings("null")
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 86,400,000 ms, which is 24 hours.
            	long timeout = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_TIMEOUT);
            	if (filename == null || "".equals(filename)) {
            		/** BOGUS FORM **/
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		Playlist p = loadPlaylist(filename, timeout);
                    // A CANCEL can arrive through onStartCommand while loading, so cancellation is
                    // checked before the result is trusted.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	/** LOAD CANCELLED **/
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    } else if (p != null) {
                        // The playlist is published before the broadcast, so receivers calling
                        // getPlaylist() see the new one.
                        setPlaylist(p);
                    	/** LOAD COMPLETED SUCCESSFULLY **/
                        if (p != null) {
                    	    Intent rintent = new Intent();
                    	    rintent.setAction("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    	    rintent.addCategory(Intent.CATEGORY_DEFAULT);
                    	    rintent.putExtra(EXTRA_FILENAME, filename);
                    	    sendBroadcast(rintent);
                        }
                    } else {                	/** LOAD FAILED **/
                        Intent rintent = new Intent();
                        rintent.setAction("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        rintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status says why: STALE, NOT_FOUND or ERROR_LOADING. If the loader
                        // reported cancellation or failure without throwing, it is still LOADING.
                        rintent.putExtra(EXTRA_STATUS, status.name());
                        rintent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(rintent);
                    }
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist p = null;
            	// EXPAND needs a playlist already loaded or set. Without one, the ERROR broadcast
            	// has neither filename nor id.
            	Playlist pl = getPlaylist();
            	if (pl != null) {
            		String prevPlaylistId = pl.id;
            	    // Generate resource selection strings and player item list
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this check, but savePlaylist then rejects it and
                	// reports ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
            		if (cancelled) {
            			/** PLAYLIST CANCELLED **/
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, pl.id);
                		return;
            		} else if (pl != null) {
            			Resources res = getResources();
            			if (res != null) {
            				expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                		    if (expander != null) {
                		        String[] files = res.getStringArray(filesResId);
                		        String[] titles = res.getStringArray(titlesResId);
                		        String[] desc = res.getStringArray(descResId);
                		        String[] types = res.getStringArray(typesResId);
                		        // Shuffle, repeat, index and position are carried over, so the
                		        // expanded playlist resumes where the old one was.
                		        expander.shuffleMode = pl.shuffleMode;
                		        expander.currentIndex = pl.getCurrentIndex();
                		        expander.repeatMode = pl.repeatMode;
                		        expander.currentPosition = pl.currentPosition;
                		        p = expander.expand(files, titles, desc, types).build();
                		    }
            			}
            		}
            		// The expander may be cancelled from the main thread during addTracks or
            		// build.
            		if (expander != null && expander.isCancelled()) {
            			/** PLAYLIST CANCELLED **/
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, pl.id);
            		} else if (p != null) {
            			/** PLAYLIST EXPANDED **/
            			setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            setPlaylist(p);
                    	    Intent rintent = new Intent();
                    	    rintent.setAction("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    	    rintent.addCategory(Intent.CATEGORY_DEFAULT);
                    	    rintent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    	    sendBroadcast(rintent);
                        }
        	            if (saveAfterExpanding) {
        	            	// On success this replaces the EXPANDED status with SAVED, or with
        	            	// ERROR_SAVING on failure.
        	            	savePlaylist(p, filename);
        	            }
            		} else {
            			/** EXPAND FAILED **/
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
                		// The id of the playlist that failed to expand goes in the error, since p
                		// is null.
                		broadcastError(null, prevPlaylistId);
            		}
                } else {                	/** EXPAND FAILED **/
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If no playlist is current, savePlaylist reports ERROR_SAVING.
            	savePlaylist(getPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing to do here.  CANCEL is handled in onStartCommand.
            }
        }
    }

    /**
     * onStartCommand -- Override so that a CANCEL request stops the running loader and
     * expander right away, before the intent is queued for onHandleIntent
     * 
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelled is never reset. Every later LOAD or EXPAND handled by this service
                // instance reports cancellation.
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
        // CANCEL is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * loadPlaylist - Takes a playlist filename and maximum age, loads the playlist and returns a 
     * Playlist object
     * 
     * @param filename - configuration filename.
     * @param timeout - maximum age in milliseconds; 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long timeout) {
        Playlist p = null;
        
        // Instantiate a loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
        	// The FileNotFoundException handler must stay before the IOException one, because it
        	// is a subclass.
        	try {
        		// Open the playlist file and check its age before reading it
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.isFailed()) {
        			// Example: with the default 86,400,000 ms timeout, a file stamped 25 hours ago
        			// gives an age of 90,000,000 and is STALE. A timestamp in the future gives a
        			// negative age and is STALE too.
        			long playlistAge = (now - loader.timestamp);
	                if (timeout > 0 && (playlistAge < 0L || playlistAge > timeout)) {
		        		setStatus(PlaylistStatus.STALE);
	                } else {
		        		// FRESH is set only after read returns. If read throws, the status becomes
		        		// ERROR_LOADING instead.
		        		p = loader.read(this);
		        		setStatus(PlaylistStatus.FRESH);
	                }
        		}
        	} catch (FileNotFoundException e) {
        		p = null;
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		p = null;
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
		}
        
        return p;
    }
    
    /**
     * savePlaylist - takes a playlist and filename, and saves the playlist to the listed file
     * 
     * @param p - Playlist object
     * @param filename - File into which to save the playlist data
     */
    private void savePlaylist(Playlist p, String filename) {
        // Replacing loader lets onDestroy see this writer. The SAVING status stops onDestroy from
        // flagging it CANCELLED.
        boolean success = false;
        if (p != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Instantiate a loader
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
	        	try {
	        		loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		success = true;
            	    Intent rintent = new Intent();
            	    rintent.setAction("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            	    rintent.addCategory(Intent.CATEGORY_DEFAULT);
            	    rintent.putExtra(EXTRA_FILENAME, filename);
            	    sendBroadcast(rintent);
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
			} 
        }
		// A null playlist, a null or empty filename and a write error all end here with an ERROR
		// broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    }
    
    /**
     * setStatus - Sets the status of the Playlist Manager, for later reference, and also persists 
     * it to shared preferences (which allows us to query it from any thread) 
     * 
     * @param newStatus - The status to which to set the PlaylistManager
     */
    private final void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				editor.commit();
			}
		}
    }

    /**
     * broadcastError -- broadcasts an ERROR intent with the current status
     * 
     * @param filename - filename to put in the intent, if not null
     * @param playlistId - playlist id to put in the intent, if not null
     */
    private void broadcastError(String filename, String playlistId) {
		Intent rintent = new Intent();
		rintent.setAction("com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.broadcast.ERROR");
		rintent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status set just before, so callers must call setStatus first.
		rintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			rintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			rintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(rintent);
    }
    
    /**
     * @param   c  - Could be either an Activity or a Service
     * @return true if Playlist is currently expanding in another thread
     */
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

    /**
     * @param   c  - Could be either an Activity or a Service
     * @return true if Playlist is currently loading or expanding in another thread
     */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
    
    /**
     * @param   c  - Could be either an Activity or a Service
     * @return true if Playlist is currently saving or expanding in another thread
     */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as saving because an EXPAND may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    /**
     * Senders and receivers must use these exact strings. The action prefix differs from the extra
     * key prefix.
     */
    public static final String ACTION_LOAD   = "com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = "com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271694.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 hours in milliseconds. This is the maximum playlist age used when EXTRA_MAX_AGE_MILLISECS
     * is absent.
     */
    public static final long DEFAULT_LOAD_TIMEOUT = 86400000;
}
