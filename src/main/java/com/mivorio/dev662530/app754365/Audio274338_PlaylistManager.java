/*
 * Runs playlist load, expand, save and cancel requests as a background Android service and reports
 * each outcome by broadcast. Load reads a playlist file, rejects it when older than a maximum age,
 * and stores the result in a process-wide static slot. Expand adds tracks from four string-array
 * resources to that stored playlist, puts the result back in the slot and may save it; save writes
 * the slot to a named file. Each step records a status in a field and in a private preference
 * file, which the static helpers read.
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
 * Work intents are handled one at a time on the IntentService worker thread, while onStartCommand
 * runs on the main thread; the volatile fields below are what the two threads share.
 */
public class Audio274338_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share one base string; callers put these actions on intents sent to
	 * the service, and receivers filter for the broadcast actions.
	 */
	public static final String ACTION_BASE = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager";
	public static final String ACTION_CANCEL = ACTION_BASE +".action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	public static final String ACTION_LOAD = ACTION_BASE +".action.LOAD";
	public static final String ACTION_SAVE = ACTION_BASE +".action.SAVE";
	public static final String BROADCAST_BASE = "com.mivorio.dev662530.app754365.Audio274338.PlaylistManager";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE 
			+".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE 
			+".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE 
			+".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
			+".broadcast.PLAYLIST_SAVED";;
	public static final String BROADCAST_ERROR = BROADCAST_BASE 
			+".broadcast.ERROR";
	
	
	/**
	 * Static, so the playlist outlives each service instance within the process; load and expand
	 * replace it, while save and expand read it.
	 */
	private static Playlist CurrentPlaylist = null;

	public static class Extras {
		public static final String BASE = "com.mivorio.dev662530.app754365.PlaylistManager.extra.";
		public static final String DESCRIPTIONS_RES_ID	= BASE + "DESCRIPTIONS_RES_ID";
		public static final String FILENAME = BASE +"FILENAME";
		public static final String FILES_RES_ID = BASE +"FILES_RES_ID";
		public static final String MAX_AGE_MILLISECS = BASE +"MAX_AGE_MILLISECS";
		public static final String PLAYLIST_ID = BASE +"PLAYLIST_ID";
		public static final String SAVE_AFTER_EXPANDING = BASE +"SAVE_AFTER_EXPANDING";
		public static final String STATUS = BASE +"STATUS";
		public static final String TITLES_RES_ID = BASE +"TITLES_RES_ID";
		public static final String TRACK_TYPES_RES_ID = BASE +"TRACK_TYPES_RES_ID";
	}

	/**
	 * Status is stored under a single key in a private preference file named after the broadcast
	 * base, so readStatus works from any context without a running service.
	 */
	private static final String MANAGER_PREFERENCE_FILE = BROADCAST_BASE;
	private static final String MANAGER_PREF_KEY_STATUS = "STATUS";

	/**
	 * Replaced on every load or save so that onStartCommand and onDestroy can cancel whichever
	 * loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written by saveStatus; broadcasts report this field, so a status must
	 * be saved before the matching broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 * 
	 */
	public Audio274338_PlaylistManager() {
		super("Audio274338_PlaylistManager");
	}
	
	static Playlist getPlaylist() { return CurrentPlaylist; }
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFERENCE_FILE, MODE_PRIVATE);
		if ( null != prefs ) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if ( prefs.contains(MANAGER_PREF_KEY_STATUS) )
				status = PlaylistStatus.valueOf(prefs.getString(MANAGER_PREF_KEY_STATUS, statusName));
		}
		return status;
	}
	/**
	 * Returns null whenever nothing usable was read: a cancelled or failed load, a stale file, a
	 * missing file or an I/O error, each recording its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if ( null != loader ) {
			try {
				// Captured before loading, so the age is measured from when the request began
				// rather than after the file was read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed() ) { ; }
				else {
					long age = now - loader.timestamp;
					// A non-positive maximum turns the age check off. With a maximum of 86400000
					// ms, a file stamped 25 hours earlier has age 90000000 and is STALE; a
					// timestamp in the future gives a negative age and is also STALE. Stale files
					// are not read, so null is returned.
					if ( maxAgeInMillis > 0 && ( age < 0 || age > maxAgeInMillis ) ) {
						saveStatus(PlaylistStatus.STALE);
					}
					else {
						loaded = loader.read(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				}
	    	} catch (FileNotFoundException e) {
	        	saveStatus( PlaylistStatus.NOT_FOUND );
	    	} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	static void setPlaylist(Playlist playlist) {
		CurrentPlaylist = playlist;
	}
	/**
	 * Ends in ERROR_SAVING when the playlist is null, the filename is null or empty, or save
	 * throws; only a successful save returns early, after its broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( null != playlist && null != filename && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if ( null != loader ) {
				try {
					loader.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Extras.FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit writes synchronously, so a caller of readStatus sees the new status as soon as this
	 * returns.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFERENCE_FILE, MODE_PRIVATE);
		if ( null != prefs ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( null != editor ) {
				editor.putString(MANAGER_PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/*
	 * Set filename or playlist ID, or neither, but not both
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.STATUS, status.name());
		if (null != filename)
			broadcastIntent.putExtra(Extras.FILENAME, filename);
		if (null != playlistId)
			broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers read the preference file, not the field, so they reflect the last status
	 * written by whichever service instance ran.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return ( readStatus(context) == PlaylistStatus.EXPANDING );
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running; any other pending or running loader and any
		// pending or running expander are cancelled before shutdown.
		if ( PlaylistStatus.SAVING != status ) {
			if ( null != loader && (loader.isPending() || loader.isRunning()) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( null != expander && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( null != intent ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
				if ( null != filename && !"".equals(filename) ) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over any result: a playlist read just before the
					// cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (null != loader && loader.isCancelled()) || (null !=expander && expander.isCancelled()) ) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ( null != loadedPlaylist ) {
						if ( null != loadedPlaylist ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							
							// The static slot is updated before the broadcast is sent, so
							// receivers calling getPlaylist see the new playlist.
							CurrentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(Extras.FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist recorded, such as STALE or
						// NOT_FOUND, letting receivers tell why nothing was loaded.
						broadcastIntent.putExtra(Extras.STATUS, status.name());
						broadcastIntent.putExtra(Extras.FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A missing or empty filename is reported as a load error without creating a
					// loader.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ( ACTION_EXPAND.equals(action) ) {
				saveStatus(PlaylistStatus.EXPANDING);
				/*
				 * Expect loaded playlist to be in CurrentPlaylist.
				 * Expect intent to contain extras:
				 *  resource ID for string array for filenames
				 *  resource ID for string array for titles
				 *  resource ID for string array for descriptions
				 *  resource ID for string array for track types
				 *  optional filename to save expanded playlist to
				 */
				Playlist playlistToExpand = CurrentPlaylist;
				Playlist expandedPlaylist = null;
				if ( null != playlistToExpand ) {
					// The id is kept so the failure broadcast at the end can still name the
					// playlist.
					String label = playlistToExpand.id;
					// Each resource ID defaults to 0 when its extra is absent.
					int filesId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					boolean saveExpanded = false;
					String savedPlaylistFilename = intent.getStringExtra(Extras.FILENAME);
					// Saving after expansion happens only when SAVE_AFTER_EXPANDING is true and
					// the filename is not empty.
					if ( !"".equals(savedPlaylistFilename) )
						saveExpanded = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

					String[] files = null; String[] titles = null; 
					String[] descriptions = null; String[] trackTypes = null;
					// A cancel that arrived before expansion started ends the request here,
					// skipping the result handling below.
					if ( cancelled ) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if ( null != playlistToExpand ) {
						Resources resources = getResources();
						if ( null != resources ) {
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.title);
							if ( null != expander ) {
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								trackTypes = resources.getStringArray(trackTypesId);
								// The expander constructor takes only id and title, so the
								// remaining metadata is copied over before tracks are added from
								// the four parallel arrays.
								expander.description = playlistToExpand.description;
								expander.countTracks = playlistToExpand.countTracks;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.sortOrder = playlistToExpand.sortOrder;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
							
					}
					
					
					// An expander cancelled from the main thread during expand is reported as
					// CANCELLED_EXPANDING, and any playlist it returned is not stored.
					if ( null != expander && expander.isCancelled() ) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if ( null != expandedPlaylist ) {
						saveStatus( PlaylistStatus.EXPANDED );
						if ( null != expandedPlaylist ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one in the static slot, so
							// a later save request writes the expanded version.
							CurrentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs synchronously on this worker thread after the EXPANDED
						// broadcast, so receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or
						// ERROR.
						if ( saveExpanded ) {							
							savePlaylist(expandedPlaylist, savedPlaylistFilename);
						}
					}
					else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, label);
					}
					
				}
				else {
					// Expansion needs a playlist loaded first; with none, the error broadcast
					// carries neither filename nor id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ( ACTION_SAVE.equals(action) ) {
				saveStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Extras.FILENAME);

				// Saves whatever playlist is currently in the static slot, whether loaded or
				// expanded.
				savePlaylist(CurrentPlaylist, filename);
				
							
			}
			else if ( ACTION_CANCEL.equals(action) ) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because this runs on the main thread as soon as the intent
		// arrives, while queued work waits for the worker; onHandleIntent checks the flag and the
		// loader and expander states after each stage.
		if ( null != intent && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( null != loader )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( null != expander )
				expander.cancel();
			// stopSelf ends the service, which leads to onDestroy; the cancel intent is still
			// passed to the superclass, which queues it like any other intent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
