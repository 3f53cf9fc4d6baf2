/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file with an age
 * check, expanding the current playlist from string-array resources, and saving a playlist to a
 * file. Each outcome is reported by broadcast with a status name, filename or playlist id, while
 * the playlist itself stays in a static field read through getCurrentPlaylist. Every status change
 * is stored both in a volatile field and in shared preferences, so other components can query
 * isLoading, isSaving or isExpanding without binding to the service. A cancel request arrives
 * through onStartCommand on the main thread and sets flags on the running loader or expander,
 * which onHandleIntent checks after each step.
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
 * Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE on the worker thread, one intent at a time in
 * arrival order; ACTION_CANCEL is acted on earlier, in onStartCommand.
 */
public class Audio271980_PlaylistManager extends IntentService
{
	// Actions
	public static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ended without a playlist and without cancellation, such as a STALE or
	 * NOT_FOUND result; invalid input, cancellation and expand or save failures go out as
	 * BROADCAST_ERROR instead.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager.broadcast.ERROR";
	
	// Parameters
	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus constant name, so receivers can turn it back with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
	
	
	/**
	 * Preference file shared by setStatus, which writes the status, and getStatus, which reads it.
	 */
	private static final String PREF_NAME = "com.mivorio.dev662530.app754365.Audio271980.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Starts at UNKNOWN in each new service instance even when the preferences still hold an older
	 * value; onDestroy and the broadcasts read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives the service instance between requests; EXPAND takes it as
	 * input and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread; savePlaylist also replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL and never cleared, so later LOAD and EXPAND requests handled by the
	 * same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;


	public Audio271980_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio271980_PlaylistManager");
	}
	

	static Playlist getCurrentPlaylist()
	{
		return Audio271980_PlaylistManager.currentPlaylist;
	}
	

	/**
	 * Reads the stored status rather than the field, so it works from any context even when no
	 * service instance exists; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = null;
		String statusString = null;	

		preferences = context.getSharedPreferences(Audio271980_PlaylistManager.PREF_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			if(preferences.contains(Audio271980_PlaylistManager.PREF_STATUS))
			{
				statusString = preferences.getString(Audio271980_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());		
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return result;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio271980_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio271980_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand all three
	 * status checks return true.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean result;
		
		PlaylistStatus status = Audio271980_PlaylistManager.getStatus(context);
		
		result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean result;
		
		PlaylistStatus status = Audio271980_PlaylistManager.getStatus(context);
		
		result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier request is still running on the worker; the CANCEL intent is still passed on to
	 * onHandleIntent, which matches no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String action = null;
		
		if(intent != null)
		{
			action = intent.getAction();
			
			if(Audio271980_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Set a simple flag if we're about to expand or save
				cancelled = true;
				
				// Cancel any active loader
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancel any active expander
				if(expander != null)
				{
					expander.cancel();
				}
				
				// Make sure this service stops at the end
				this.stopSelf();				
			}
		}
		
	    // The superclass queues the intent for onHandleIntent and returns the restart mode.
	    return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * A loader is cancelled only when the status is not SAVING, so an in-progress save is left to
	 * finish, while an active expander is cancelled in any state.
	 */
	@Override
	public void onDestroy()
	{
		// If we're interrupted or cancelled, stop running tasks
		if(this.status != PlaylistStatus.SAVING)
		{
			if(this.loader != null)
			{
				if(this.loader.isPending() || this.loader.isRunning())
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if(this.expander != null)
		{
			if(this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = null;
		String filename = null;
		long maxAgeMillisecs = 0;
		Playlist playlist = null;

		Intent broadcastIntent = null;
		
		if(intent != null)
		{
			action = intent.getAction();

			if(Audio271980_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Set status to LOADING
				this.setStatus(PlaylistStatus.LOADING);
				
				// Load the playlist
				filename = intent.getStringExtra(Audio271980_PlaylistManager.EXTRA_FILENAME);
				// Default maximum age is one day: 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which
				// fits in int arithmetic before widening to long.
				maxAgeMillisecs = intent.getLongExtra(Audio271980_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				
				// A null or empty filename gives ERROR_LOADING without creating a loader.
				if((filename == null) || "".equals(filename))
				{
					// Invalid filename
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					
					// Do not broadcast a result if we have been cancelled
					if(!cancelled && !((this.loader != null) && this.loader.isCancelled()) && !((this.expander != null) && this.expander.isCancelled()))
					{				
						// A null playlist here may carry status STALE, NOT_FOUND or ERROR_LOADING;
						// if the loader reported failure, loadPlaylist set nothing, so the
						// broadcast status is still LOADING.
						if(playlist != null)
						{
							// Send a success message with the playlist
							if(playlist != null)
							{
								broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio271980_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								 
								// The playlist is kept in the service instead of being put into the broadcast
								Audio271980_PlaylistManager.setCurrentPlaylist(playlist);
	
								broadcastIntent.putExtra(Audio271980_PlaylistManager.EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Playlist not loaded, send an error broadcast
							broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio271980_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							broadcastIntent.putExtra(Audio271980_PlaylistManager.EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(Audio271980_PlaylistManager.EXTRA_FILENAME, filename);
							
							this.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Loading was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
			}
			else if(Audio271980_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				
				int filesResId = 0;
				int titlesResId = 0;
				int trackTypesResId = 0;
				int descriptionsResId = 0;
				
				boolean saveAfterExpanding = false;
				
				String playlistId = null;
				String filenameToSave = null;
				
				// Set status to EXPANDING
				this.setStatus(PlaylistStatus.EXPANDING);
								
				// Expand the current playlist and save it
				playlist = Audio271980_PlaylistManager.currentPlaylist;

				// EXPAND works on the static playlist, so a successful LOAD or EXPAND must come
				// first; otherwise ERROR_EXPANDING is broadcast with no filename or id.
				if(playlist != null)
				{
					playlistId = playlist.id;
					
					// All four resource IDs must be supplied: a missing one stays 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(Audio271980_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Audio271980_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(Audio271980_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(Audio271980_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filenameToSave = intent.getStringExtra(Audio271980_PlaylistManager.EXTRA_FILENAME);
					// A null filename also passes this test, because "".equals(null) is false;
					// savePlaylist later rejects it and reports ERROR_SAVING.
					if(!"".equals(filenameToSave))
					{
						saveAfterExpanding = intent.getBooleanExtra(Audio271980_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Do not start expanding if we've been cancelled			
					if(cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else
					{		
						Resources resources = this.getResources();
						
						if(resources != null)
						{
							// The constructor takes only the id and title; the remaining settings
							// are copied from the current playlist below.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(this.expander != null)
							{
								// Get string arrays from the application's resources
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copy the playlist settings to the expander and expand synchronously
								expander.urlRaw = playlist.urlRaw;
								expander.titleSource = playlist.titleSource;
								expander.description = playlist.description;
								expander.maxTracks = playlist.maxTracks;
							
								// Runs synchronously on the worker thread; a CANCEL during it
								// calls expander.cancel() from the main thread, and the result is
								// then dropped by the isCancelled check.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}

					// Do not broadcast a result if we have been cancelled
					if((this.expander != null) && this.expander.isCancelled())
					{
						// Expanding was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					{
						if(playlist != null)
						{
							// Set status to EXPANDED
							this.setStatus(PlaylistStatus.EXPANDED);
							
							// Send a success message with the playlist
							if(playlist != null)
							{
								broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio271980_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 
								// The playlist is kept in the service instead of being put into the broadcast
								Audio271980_PlaylistManager.setCurrentPlaylist(playlist);
								
								// Uses the id of the newly built playlist, not the playlistId
								// captured before expanding.
								broadcastIntent.putExtra(Audio271980_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcastIntent);
							}
							
							// The save runs after the EXPANDED broadcast, so the stored status
							// moves on to SAVED or ERROR_SAVING and receivers get a second
							// broadcast.
							if(saveAfterExpanding)
							{
								this.savePlaylist(playlist, filenameToSave);
							}
						}
						else
						{
							// Set status to ERROR_EXPANDING
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Reached when resources are null, the expander is null, or build
							// returns null.
							this.broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// Set status to ERROR_EXPANDING
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if(Audio271980_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Set status to SAVING
				this.setStatus(PlaylistStatus.SAVING);
				
				// Save the current playlist
				filename = intent.getStringExtra(Audio271980_PlaylistManager.EXTRA_FILENAME);
				// No cancel check applies to SAVE; a null current playlist or an empty filename
				// ends in ERROR_SAVING.
				this.savePlaylist(Audio271980_PlaylistManager.currentPlaylist, filename);
			}
		}
	}


	/**
	 * Returns a playlist only when the file loads and is fresh; every other path returns null,
	 * with the status showing why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		long lastModified = 0;
		long age = 0;
		
		// Load the playlist file
		this.loader = new Playlist.PlaylistLoader();

		if(this.loader != null)
		{
			try
			{
				// Taken before loading so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				// Nothing is set if loading was cancelled or interrupted
				if((!this.loader.isCancelled()) && (!this.loader.isFailed()))
				{
					lastModified = this.loader.timestamp;
					age = (now - lastModified);
					
					// With the one-day default, a file whose timestamp lies 90,000,000 ms before
					// now is STALE; a timestamp in the future gives a negative age, also STALE,
					// and a max age of 0 or less turns the check off.
					if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						// Playlist is too old to be used, set status to STALE
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Parse playlist documents
						result = this.loader.read(this);
						
						// Set status to FRESH
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				// Set status to NOT_FOUND
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				// FileNotFoundException is a subclass of IOException, so its handler must come
				// first; every other IOException lands here as ERROR_LOADING.
				ioe.printStackTrace();
				
				// Set status to ERROR_LOADING
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}


	/**
	 * Replaces the loader field with one wrapping the playlist, so onDestroy sees the saver and,
	 * while the status is SAVING, does not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;

		// Save the playlist to a file
		try
		{
			if((playlist != null) && (filename != null) && !"".equals(filename))
			{
				// Set status to SAVING
				this.setStatus(PlaylistStatus.SAVING);
				
				this.loader = new Playlist.PlaylistLoader(playlist);
					
				if(this.loader == null)
				{
					return;
				}

				this.loader.save(this, filename);
				
				// Set status to SAVED
				this.setStatus(PlaylistStatus.SAVED);
				success = true;
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio271980_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
				broadcastIntent.putExtra(Audio271980_PlaylistManager.EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcastIntent);
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		// Covers a null playlist, a null or empty filename and an IOException; a null filename is
		// left out of the error broadcast.
		if(!success)
		{
			// Set status to ERROR_SAVING
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}


	/**
	 * The field is set before the commit, so broadcastError reads the new value; commit writes
	 * synchronously, so getStatus sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences preferences = null;
		SharedPreferences.Editor preferencesEditor = null;

		this.status = status;

		preferences = this.getSharedPreferences(Audio271980_PlaylistManager.PREF_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(Audio271980_PlaylistManager.PREF_STATUS, status.name());
				preferencesEditor.commit();
			}
		}
	}
	
	
	/**
	 * Takes the status from the field, so callers must call setStatus first; a null filename or
	 * playlist id adds no extra.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio271980_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Audio271980_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(Audio271980_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(Audio271980_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.sendBroadcast(broadcastIntent);
	}
}
