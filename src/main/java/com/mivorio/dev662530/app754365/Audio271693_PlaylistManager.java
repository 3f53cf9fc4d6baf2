/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, while cancel requests are acted on in onStartCommand on the main thread. Each job writes
 * its progress through setStatus, which stores the status name in private shared prefs, so the
 * static helpers such as readStatus and isExpanding can check it from any ContextWrapper. Results
 * go out as broadcasts with CATEGORY_DEFAULT: loaded, not loaded, expanded, saved, or a generic
 * error that carries the status name. A loaded or expanded playlist is kept in a static field, so
 * later expand and save requests work on whatever the last successful load or expand left there.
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
 * <p/>
 * Playlist management is implemented as an {@link android.app.IntentService}.
 * <p>
 * The following tasks are supported:
 * <ul>
 * 	<li>
 * 		<b>Load</b>
 * 		. When run, loads a playlist of items (i.e., podcast or album) from a file.
 * 	</li>
 * 	<li>
 * 		<b>Expand</b>
 * 		. When run, expands the current playlist with the tracks given by
 * 		string-array resources, optionally saving the result afterwards.
 *   </li>
 *   <li>
 * 		<b>Save</b>. Saves the current playlist to a file.
 * 	</li>
 *   <li>
 * 		<b>Cancel</b>. Cancels a running load or expansion and stops the service.
 *   </li>
 * </ul>
 * </p>
 * <p>
 * The current status is stored in the shared prefs, and the results are
 * reported through broadcasts.
 * </p>
 */
public class Audio271693_PlaylistManager extends IntentService {
	// Constants
	private static final String							PREFS_NAME										= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager";
	/**
	 * Key under which setStatus stores a PlaylistStatus constant name; readStatus turns it back
	 * into the enum with valueOf.
	 */
	private static final String							PREFS_KEY_STATUS								= "STATUS";
	// Actions that may be directed to the service
	private static final String							ACTION_LOAD										= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.action.LOAD";
	private static final String							ACTION_EXPAND									= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.action.EXPAND";
	private static final String							ACTION_SAVE										= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.action.SAVE";
	/**
	 * A cancel intent is acted on in onStartCommand, because queued intents only reach
	 * onHandleIntent after the running job has finished.
	 */
	private static final String							ACTION_CANCEL									= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.action.CANCEL";
	// Broadcast actions
	private static final String							ACTION_PLAYLIST_LOADED							= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String							ACTION_PLAYLIST_EXPANDED						= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String							ACTION_PLAYLIST_SAVED							= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when a load finished without a playlist and was not cancelled; receivers tell STALE,
	 * NOT_FOUND and the other reasons apart through EXTRA_STATUS.
	 */
	private static final String							ACTION_PLAYLIST_NOT_LOADED						= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String							ACTION_ERROR									= "com.mivorio.dev662530.app754365.Audio271693.PlaylistManager.broadcast.ERROR";
	// Extras
	private static final String							EXTRA_STATUS									= "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
	private static final String							EXTRA_FILENAME									= "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
	private static final String							EXTRA_PLAYLIST_ID								= "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String							EXTRA_MAX_AGE_MILLISECS							= "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String							EXTRA_SAVE_AFTER_EXPANDING						= "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four resource-id extras default to 0 when absent; each must name a string-array resource
	 * for the expansion.
	 */
	private static final String							EXTRA_FILES_RES_ID								= "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
	private static final String							EXTRA_TITLES_RES_ID								= "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
	private static final String							EXTRA_DESCRIPTIONS_RES_ID						= "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String							EXTRA_TRACK_TYPES_RES_ID						= "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Member variables
	private static Playlist								currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader			playlistLoader;
	private volatile Playlist.PlaylistExpander			playlistExpander;
	/**
	 * In-memory copy of the last status written to prefs; broadcastError and the not-loaded
	 * broadcast read it.
	 */
	private volatile PlaylistStatus						status								= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared, so it applies to this service object for the rest
	 * of its life.
	 */
	private volatile boolean							cancelled;

	/**
	 * Creates an IntentService.
	 */
	public Audio271693_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio271693_PlaylistManager");
	}

	/**
	 * Returns the static playlist shared by all instances; it is null until a load or expand
	 * succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		Playlist result = currentPlaylist;

		return( result );
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Returns UNKNOWN when the key was never written; a stored string that matches no
	 * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if( prefs != null ) {
			if( prefs.contains(PREFS_KEY_STATUS) ) {
				String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return( status );
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = (Audio271693_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);

		return( result );
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio271693_PlaylistManager.readStatus(contextWrapper);
		boolean result = (	(status == PlaylistStatus.LOADING)
				||	(status == PlaylistStatus.EXPANDING));

		return( result );
	}

	/**
	 * Expanding is counted because an expand may end with a save when EXTRA_SAVE_AFTER_EXPANDING
	 * is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio271693_PlaylistManager.readStatus(contextWrapper);
		boolean result = (	(status == PlaylistStatus.SAVING)
				||	(status == PlaylistStatus.EXPANDING));

		return( result );
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {

		// Runs on the main thread before the intent is queued, so a cancel can reach a loader or
		// expander that is already working on the worker thread.
		if( intent != null ) {
			final String action=intent.getAction();
			if( ACTION_CANCEL.equals(action) ) {
				// Flag this service object as cancelled
				cancelled = true;

				// Cancel the loader
				if( this.playlistLoader != null ) {
					// The loader is cancelled by setting its state directly, while the expander
					// has its own cancel method.
					this.playlistLoader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel the expander
				if( this.playlistExpander != null ) {
					this.playlistExpander.cancel();
				}

				// Requests the service stop; onDestroy then cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}

		// The superclass queues every intent, cancel included, for onHandleIntent.
		return( super.onStartCommand(intent,flags,startId) );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action=intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				// Extract the parameters
				setStatus(PlaylistStatus.LOADING);
				// maxAge defaults to one day when the caller gives no age.
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24 h.
				final long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips the load and reports ERROR_LOADING.
				if( (filename != null) && (!"".equals(filename)) ) {
					Playlist pl = loadPlaylist(filename,maxAge);
					// Cancellation logic separated out for careful readability
					boolean isCancelled = cancelled
							||	((playlistLoader != null) && playlistLoader.isCancelled())
							||	((playlistExpander != null) && playlistExpander.isCancelled());
					// The service flag and the cancelled state of either the loader or the
					// expander all count as cancellation of a load.
					if( isCancelled == false ) {
						if( pl != null ) {
							if( pl != null ) {
								// Broadcast an intent with relevant information
								Intent broadIntent=new Intent();
								// currentPlaylist is replaced before the broadcast is sent, so a
								// receiver calling getCurrentPlaylist sees the new playlist.
								broadIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Remember the current playlist
								currentPlaylist = pl;

								// Add UI extras
								broadIntent.putExtra(EXTRA_FILENAME, filename);

								// Broadcast the intent
								sendBroadcast(broadIntent);
							}
						} else {
							// Broadcast an intent with relevant information
							Intent broadIntent=new Intent();
							// The status sent here is whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
							// failure or cancellation.
							broadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Add ui extras
							broadIntent.putExtra(EXTRA_STATUS, status.name());
							broadIntent.putExtra(EXTRA_FILENAME, filename);

							// Broadcast the intent
							this.sendBroadcast(broadIntent);
						}
					} else {
						// The error broadcast carries the filename and the CANCELLED_LOADING
						// status.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename,null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename,null);
				}
			} else if( ACTION_EXPAND.equals(action) ) {
				// Extract the parameters
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared playlist once into a local, so a concurrent setCurrentPlaylist
				// cannot swap it mid-job.
				Playlist pl = currentPlaylist;

				if( pl != null ) {
					String playlistId = pl.id;
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the filename is not empty;
					// savePlaylist separately reports a null filename as ERROR_SAVING.
					final boolean isSaveAfterExpand = ((!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

					// A cancel that arrived before this job started ends it before any expander is
					// built.
					if( cancelled ) {
						pl = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,playlistId);
						return;
					} else if( pl != null ) {
						Resources resources = this.getResources();

						if( resources != null ) {
							// The expander is given the id and title, and the metadata fields are
							// copied after it, so the rebuilt playlist keeps author, image,
							// description and category.
							playlistExpander = new Playlist.PlaylistExpander(pl.id,pl.title);
							if( playlistExpander != null ) {
								final String[] files=resources.getStringArray(filesResId);
								final String[] titles=resources.getStringArray(titlesResId);
								final String[] descriptions=resources.getStringArray(descriptionsResId);
								final String[] trackTypes=resources.getStringArray(trackTypesResId);
								playlistExpander.author = pl.author;
								playlistExpander.imageUrl = pl.imageUrl;
								playlistExpander.description = pl.description;
								playlistExpander.category = pl.category;
								// expand takes the four string arrays, and build produces a new
								// Playlist that replaces the local reference.
								pl = playlistExpander.expand(files,titles,descriptions,trackTypes).build();
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					}
					// Only a cancelled expander counts as cancellation here
					boolean isCancelled = (playlistExpander != null) && playlistExpander.isCancelled();
					// Only the expander's own cancelled state is checked here; the service flag is
					// not tested again after the expansion.
					if( isCancelled == false ) {
						if( pl != null ) {
							setStatus(PlaylistStatus.EXPANDED);
							if( pl != null ) {
								// Broadcast an intent with relevant information
								Intent broadIntent=new Intent();
								broadIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Remember the current playlist
								currentPlaylist = pl;

								// Add UI extras
								broadIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

								// Broadcast the intent
								sendBroadcast(broadIntent);
							}
							// Save the expanded playlist
							if( isSaveAfterExpand ) {
								// Runs after the expanded broadcast, so the status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								this.savePlaylist(pl,filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null,playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,playlistId);
					}
				} else {
					// No playlist was loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,null);
				}
			} else if( ACTION_SAVE.equals(action) ) {
				// Extract the parameters

				setStatus(PlaylistStatus.SAVING);
				// A save works on the shared playlist; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist pl = currentPlaylist;

				String filename=intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(pl,filename);
			} else if( ACTION_CANCEL.equals(action) ) {
				// Nothing to do here
				// Cancellation is handled through onStartCommand()
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader held in the playlistLoader field, replacing any loader
	 * from an earlier load, so cancel and onDestroy act on this one.
	 */
	private void savePlaylist(Playlist pl,String filename) {
		if( (pl != null) && (filename != null) && (!"".equals(filename)) ) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if( playlistLoader != null ) {
				try {
					playlistLoader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast an intent with relevant information
					Intent broadIntent=new Intent();
					broadIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Add ui extras
					broadIntent.putExtra(EXTRA_FILENAME, filename);

					// Broadcast the intent
					sendBroadcast(broadIntent);
				} catch( IOException e ) {
					// On a write failure the error broadcast carries the filename with
					// ERROR_SAVING.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename,null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename,null);
		}
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so stopping the service does not
		// cancel a save in progress.
		if( (status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&&	(playlistLoader.isPending() || playlistLoader.isRunning()) ) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( (playlistExpander != null) &&	(playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The time is captured before loading, so age is measured from the request: with the one-day
	 * default of 86,400,000 ms, a timestamp 90,000,000 ms earlier gives STALE and returns null.
	 */
	private Playlist loadPlaylist(String filename,long maxAge) {
		Playlist pl = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if( playlistLoader != null ) {
			try {
				long now = System.currentTimeMillis();

				playlistLoader.load(this,filename);
				// A cancelled or failed loader returns null and leaves the status at LOADING.
				if( playlistLoader.isCancelled() == false ) {
					if( playlistLoader.isFailed() == false ) {
						// Determine the age of the playlist
						long age = now - playlistLoader.timestamp;
						// A negative age, meaning a timestamp later than now, counts as stale
						// unless maxAge is zero or less.
						if( (maxAge <= 0) || ((age >= 0) && (age <= maxAge)) ) {
							pl = playlistLoader.read(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch( FileNotFoundException e ) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return( pl );
	}

	 /**
	  * Updates the field and the prefs together; commit writes synchronously on the calling
	  * thread, so the stored value is saved before any broadcast that follows.
	  */
	 private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Guard against a null value for prefs.
		if( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			// Guard against a null value for the prefs editor.
			if( prefsEditor != null ) {
				prefsEditor.putString(PREFS_KEY_STATUS,newStatus.name());

				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers call setStatus before this method; each
	 * call in this class does so.
	 */
	private void broadcastError(String filename,String playlistId) {
		// Broadcast an intent with relevant information
		Intent broadIntent=new Intent();
		broadIntent.setAction(ACTION_ERROR);
		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add ui extras
		broadIntent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			broadIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast the intent
		this.sendBroadcast(broadIntent);
	}
}
