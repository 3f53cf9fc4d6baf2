/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. It reports progress in two ways: as a status name committed to private SharedPreferences
 * and as broadcasts. onHandleIntent dispatches on the action. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from the static current playlist
 * plus four string-array resources, and can then save it. SAVE writes the current playlist. CANCEL
 * is acted on in onStartCommand on the main thread, where it sets the flags and loader or expander
 * states that the worker checks.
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

public class Audio271961_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the last status under PREF_KEY_STATUS, so other components can
     * query it through the static helpers without binding to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev662530.app754365.Audio271961.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

	
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so later LOAD and EXPAND intents in this instance also report
     * cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance within the process; LOAD, EXPAND and
     * setCurrentPlaylist replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field so onStartCommand and onDestroy can mark an in-flight load or save as
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    
    /**
     * In-memory mirror of the persisted status; broadcastError and the not-loaded broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    public Audio271961_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio271961_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * within maxAge; otherwise returns null with status set to the reason. A cancelled or failed
     * load without an exception leaves status at LOADING. A maxAge of zero or less disables the
     * age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load so the load's own duration does not count toward the age; e.g.
				// with maxAge 86400000 and a timestamp 90000000 ms earlier, age exceeds maxAge and
				// the result is STALE, and a timestamp in the future gives a negative age, also
				// STALE.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string matching no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * A null playlist or a null or empty name goes straight to ERROR_SAVING plus an error
     * broadcast; otherwise the status runs SAVING, then SAVED and a PLAYLIST_SAVED broadcast with
     * the file name, or ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);
        	playlistFile = new Playlist.PlaylistLoader(playlist);
        	if (playlistFile != null) {
    			try {
    				playlistFile.save(this, fileName);
    				setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
    			} catch (IOException e) {
    				e.printStackTrace();
    	        	setStatus(PlaylistStatus.ERROR_SAVING);
    	    		broadcastError(fileName, null);
    			}
        	}
    	}
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		// commit writes synchronously on the calling worker thread, so a getStatus call made after
		// setStatus returns sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		    	editor.putString(PREF_KEY_STATUS, status.name());
		    	editor.commit();
			}
		}

    }
    
    /**
     * The STATUS extra takes the current status field, so every caller sets the status first; the
     * file name and id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	// These helpers read the persisted value, so a status such as LOADING stays visible after
    	// the service stops until a later setStatus replaces it.
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
 
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
 
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
 
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
	public void onDestroy() {
		// The loader is marked cancelled only when status is not SAVING, so a save still in
		// progress is left running.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	        
			// ACTION LOAD
			if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	            final String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
	            // The default is 24 hours.
	            final long maxAge = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	            if (fileName == null || "".equals(fileName)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(fileName, null);
	            } else {
		            final Playlist playlist = loadPlaylist(fileName, maxAge);
		            // Any of three cancel signals turns the outcome into CANCELLED_LOADING,
		            // overriding whatever status loadPlaylist set.
		            if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) { // Not cancelled
		    			if (playlist != null) {
		    				if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers can fetch it at once
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcast);
		    				}
		    			} else {
			        		Intent broadcast = new Intent();
				    		broadcast.setAction("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
				    		broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
				    		sendBroadcast(broadcast);
		    			}
		            } else {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(fileName, null);
		            }
	            }
			
			// ACTION EXPAND
			} else if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.action.EXPAND".equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the shared playlist; without a prior LOAD or setCurrentPlaylist
				// the intent ends at ERROR_EXPANDING with no file name or id extras.
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
		            final String playlistId = srcPlaylist.id;
		            // All four array ids must be supplied, since the default 0 is never a valid
		            // resource id.
		            final int filesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
		            final int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
		            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            final String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
		            // An empty name disables saving; a missing (null) name still reads the flag,
		            // and savePlaylist then reports ERROR_SAVING.
		            final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            Playlist playlist = null;
		            // The else branch is reached when a CANCEL arrived before expansion started.
		            if (!cancelled && srcPlaylist != null) {
		            	final Resources res = getResources();
		            	// The expander is stored in its field before expand runs so a CANCEL can
		            	// reach it mid-expansion; the source's metadata is copied onto it.
		            	if (res != null && (expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title)) != null) {
				            final String[]  files = res.getStringArray(filesResId),
								            titles = res.getStringArray(titlesResId),
								            descriptions = res.getStringArray(descriptionsResId),
								            trackTypes = res.getStringArray(trackTypesResId);
				            expander.author = srcPlaylist.author;
				            expander.imageUrl = srcPlaylist.imageUrl;
				            expander.album = srcPlaylist.album;
				            expander.genre = srcPlaylist.genre;
				            playlist = expander
				            		.expand(files, titles, descriptions, trackTypes)
				            		.build();
		            	}
		            } else {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, srcPlaylist.id);
		            	return;
		            }
		            // Checked after expand returns, so a cancelled expander's result is discarded
		            // even when it is non-null.
		            if (expander != null && expander.isCancelled()) { // Cancelled
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else if (playlist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
		    			if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast; the optional save then runs on the
							// same thread, so SAVING and SAVED follow EXPANDED in the persisted
							// status.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
		    			}
		            	if (saveAfterExpanding)
		            		savePlaylist(playlist, fileName);
		            } else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		        }
			
			// ACTION SAVE
			} else if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the shared playlist is when this intent is handled, which may
				// come from an earlier LOAD or EXPAND.
				setStatus(PlaylistStatus.SAVING);
	            final String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
	            savePlaylist(getCurrentPlaylist(), fileName);
			
			// ACTION CANCEL
			} else if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, so a CANCEL takes effect while an
		// earlier intent is still being handled on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.Audio271961.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
        			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf ends the service, which leads to onDestroy marking any remaining work
				// cancelled.
				stopSelf();
			}
		}			
		// The intent is still passed to super, which queues it; onHandleIntent does nothing for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}


}
