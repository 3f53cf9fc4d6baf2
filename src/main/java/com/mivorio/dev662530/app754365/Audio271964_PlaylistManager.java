/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands it
 * from string-array resources, and saves it. Progress goes into a status name kept in private
 * SharedPreferences, and results go out as broadcasts. onHandleIntent handles EXPAND, LOAD and
 * SAVE one intent at a time. CANCEL is caught earlier, in onStartCommand on the main thread, so it
 * can flag the running loader or expander while queued work is still pending. The static
 * currentPlaylist passes work between steps: EXPAND reads it as a template and replaces it, LOAD
 * replaces it, and SAVE writes it out.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio271964_PlaylistManager extends IntentService {

	/**
	 * These three fields and the cancelled flag are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio271964_PlaylistManager() {
		super("Audio271964_PlaylistManager");
	}
	
	/**
	 * Reads the last status written by setStatus in any instance, not whether a service is running
	 * right now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio271964_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the STATUS key is absent. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// Cancel any loader that may still be active, unless we are saving
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	    	// CANCEL is handled here because onStartCommand runs before the intent is queued, so
	    	// it is not stuck behind a long EXPAND or LOAD. The flag is never reset, so any EXPAND
	    	// or LOAD this instance handles later reports itself as cancelled.
	    	if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.action.CANCEL".equals(action)) {
	    		cancelled = true;
	    		if (loader != null)
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (expander != null)
	    			expander.cancel();
	    		stopSelf();
	    	}
    	}
    	// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
     * Handle action in the provided background thread with the provided
     * parameters.
     */
    @Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null)
    	{
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// The template is the playlist already in memory; without one the expand fails
        		// with ERROR_EXPANDING and no playlist id.
        		Playlist templatePlaylist = currentPlaylist;

        		if (templatePlaylist != null) {
			        String playlistId = templatePlaylist.id;

	        		// Each extra names a string-array resource, and all four arrays are handed to
	        		// expand together.
	        		int filesId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypesId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
			        boolean savePlaylistAfterExpanding = false;
	        		// A null file name passes this test, and then savePlaylist rejects it and
	        		// reports ERROR_SAVING.
	        		if (!"".equals(fileName)) {
		        		savePlaylistAfterExpanding = intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		}

	        		Playlist playlist = null;
		        	// This check only catches a cancel that came before expansion began. A cancel
		        	// during expansion is seen through expander.isCancelled below.
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, templatePlaylist.id);
		        		return;
		        	} else if (templatePlaylist != null) {
	        			Resources r = getResources();
	        			if (r != null) {
			        		expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
		        			if (expander != null) {
		        				String[] files = r.getStringArray(filesId), 
		        						titles = r.getStringArray(titlesId), 
		        						descriptions = r.getStringArray(descriptionsId),
		        						mimeTypes = r.getStringArray(trackTypesId);
				        		// The template's load time, save time, file name and source URL
				        		// are copied onto the expander before expand and build run.
				        		expander.loadedAt = templatePlaylist.loadedAt;
				        		expander.lastSaved = templatePlaylist.lastSaved;
				        		expander.fileName = templatePlaylist.fileName;
				        		expander.sourceUrl = templatePlaylist.sourceUrl;
		        				playlist = expander.expand(files, titles, descriptions, mimeTypes).build();
		        			}
	        			}
		        	}
		        	
		        	// Cancellation wins over a built playlist: the result is dropped and
		        	// currentPlaylist stays unchanged.
		        	if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	} else if (playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		if (playlist != null) {
			                Intent i = new Intent();
			                i.setAction("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			                // currentPlaylist is replaced before the broadcast, so receivers that
			                // call getCurrentPlaylist see the expanded playlist.
			                currentPlaylist = playlist;
			                i.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                sendBroadcast(i);
		        		}
		        		
		        		// The save runs on the same worker thread after the EXPANDED broadcast,
		        		// moving the status on to SAVING, then SAVED or ERROR_SAVING.
		        		if (savePlaylistAfterExpanding) {
		        			savePlaylist(playlist, fileName);
		        		}
		        	} else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
		        	}
        		} else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
        		}
	    	} else if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.action.LOAD".equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	
	        	String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
	        	// Defaults to 24 hours.
	        	long ageLimit = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	        	if (fileName == null || "".equals(fileName)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(fileName, null);
	        	} else {
		        	Playlist loaded = loadPlaylistFile(fileName, ageLimit);
		        	// This is checked after loading returns, so a cancel that arrives mid-load
		        	// throws away even a good result and leaves currentPlaylist unchanged.
		        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(fileName, null);
		        	} else if (loaded != null) {
		        		if (loaded != null) {
			                Intent i = new Intent();
			                i.setAction("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = loaded;
			                i.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
			                sendBroadcast(i);
		        		}
		        	} else {
		                // The STATUS extra holds whatever loadPlaylistFile left, such as STALE,
		                // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
		                Intent i = new Intent();
		                i.setAction("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                i.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
		                i.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
		                sendBroadcast(i);
		        	}
	        	}
	    	} else if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.action.SAVE".equals(action)) {
	            setStatus(PlaylistStatus.SAVING);

	            // We expect the playlist to already be in memory
	        	String fileName = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");

	        	// If no playlist is in memory, savePlaylist reports ERROR_SAVING.
	        	savePlaylist(currentPlaylist, fileName);
	    	} else if ("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.action.CANCEL".equals(action)) {
	    		// No need to do anything - onStartCommand will take care of 
	    		// setting the cancel flag when action.CANCEL is received.
	    	}
    	}
    }

	/**
	 * Only a completed save returns early with SAVED. A null playlist, a null or empty name, or an
	 * IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader takes the place of any earlier one, so CANCEL and onDestroy then act
			// on this saver; onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			try {
				loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
    	        Intent i = new Intent();
    	        i.setAction("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	        i.addCategory(Intent.CATEGORY_DEFAULT);
    	        i.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
    	        sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null );
	}

	/**
	 * Keeps the field and the stored preference in step. commit writes synchronously, so
	 * readStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status before broadcasting.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent err = new Intent();
		err.setAction("com.mivorio.dev662530.app754365.Audio271964.PlaylistManager.broadcast.ERROR");
		err.addCategory(Intent.CATEGORY_DEFAULT);
		err.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
    		err.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
    		err.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(err);
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and passes the age
	 * check. For example, with a limit of 86,400,000 ms, a timestamp 25 hours old gives an age of
	 * 90,000,000 ms, so the status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylistFile(String fileName, long ageLimit) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so time spent reading the file does not
				// count toward the age.
				long startLoad = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed load sets no status here, so it stays LOADING, and null is
				// returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = startLoad - loader.timestamp;
					// A timestamp later than the start gives a negative age, which counts as STALE
					// unless the limit is off.
					if (ageLimit <= 0 || (age >= 0 && age <= ageLimit)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
	            // A missing file is reported as NOT_FOUND, separate from other I/O errors, which
	            // become ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
