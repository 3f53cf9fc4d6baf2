/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through a broadcast carrying a filename,
 * playlist id or status name. The playlist most recently loaded or expanded is kept in a
 * process-wide static field, and the expand and save jobs read it as their input. setStatus
 * mirrors progress into a private SharedPreferences file, so other components can poll it through
 * the static readers without a reference to the service. A cancel intent is handled on the main
 * thread in onStartCommand, which sets the volatile fields the worker checks.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271966_PlaylistManager extends IntentService {
	
	/**
	 * Shared input and output of the jobs: load and expand replace it on success, and expand and
	 * save read it. It stays null until a load succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist list) {
		currentPlaylist = list;
	}
	
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * Reads the status last persisted by setStatus from the same preferences file name, and
	 * returns UNKNOWN when nothing is stored yet. valueOf turns the stored text back into a
	 * constant, so it must be a constant name as setStatus writes it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271966.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * EXPANDING satisfies both this check and isSavingOrExpanding, since an expand job reads the
	 * current playlist and, when asked, saves it afterwards.
	 */
	static boolean isLoadingOrExpanding( final ContextWrapper context) {
		final PlaylistStatus status = readStatus( context );
		
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding( final ContextWrapper context) {
		final PlaylistStatus status = readStatus( context );
		
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding( final ContextWrapper context ) {
		return ( readStatus(context)==PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Worker-thread copy of the persisted status, whose name is read by broadcastError and the
	 * not-loaded broadcast. The volatile fields are written on the worker thread and read or
	 * changed on the main thread from onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio271966_PlaylistManager() {
		super("Audio271966_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so only a load is cancelled here; a pending or
		// running expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			
			// Cancel is acted on here, on the main thread and before the intent is queued, since
			// the worker thread may still be running an earlier job. The queued copy later reaches
			// onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so later load or expand jobs handled by the same
				// instance also report as cancelled.
				cancelled = true;
				
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A value
				// of 0 or less turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename)) {
					Playlist list = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first, so a playlist that did load is discarded and
					// reported as CANCELLED_LOADING if a cancel arrived meanwhile.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (list != null){
						if (list != null) {
							currentPlaylist = list;

							final Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcast);
						}
					} else {
						final Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcast);
					}
				} else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first; without one the job ends as ERROR_EXPANDING with no id.
				final Playlist list = currentPlaylist;
				Playlist expanded = null;
				
				if (list != null) {
					final String playlistId = list.id;
					// The expander below needs all four string-array resource ids; a missing extra
					// reads as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameAfter = intent.getStringExtra(EXTRA_FILENAME);
					// An empty target filename turns saving off. A null one leaves the flag as
					// sent, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = ("".equals(filenameAfter))? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						expanded = null;
						return;
					} else {
						if (list != null) {
							final Resources res = getResources();
							if (res != null) {
								// Stored in a field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(list.id, list.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// The expanded playlist receives the source list's metadata,
									// options, settings and extras, alongside the four arrays
									// passed to expand.
									expander.metadata = list.metadata;
									expander.options = list.options;
									expander.settings = list.settings;
									expander.extras = list.extras;
									
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel that reached the expander takes precedence over any result it
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// Status becomes EXPANDED and the broadcast goes out before the optional
						// save, which then moves status to SAVING and then to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null) {
							currentPlaylist = expanded;

							final Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(bcast);
						}
						
						if (saveAfter) savePlaylist(expanded, filenameAfter);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing!
			} 
		}
	}
	
	/**
	 * Shared by the save action and by expand-then-save. Success sets SAVED and broadcasts the
	 * filename. A null playlist, a null or empty filename, or an IOException from the loader each
	 * end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the loader field, where onDestroy sees it but leaves it running while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio271966_PlaylistManager.this, filename);
					saved = true;
				
					setStatus(PlaylistStatus.SAVED);
		
					final Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Loads the file and checks its freshness. It returns the playlist only when the playlist is
	 * fresh; otherwise it leaves the reason in status and returns null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist list = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age does not include how long the load
				// itself takes.
				final long now = System.currentTimeMillis();
				
				loader.load(Audio271966_PlaylistManager.this, filename);
					
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now-loader.timestamp;
						
					// Example with the one-day default: a file stamped 30 hours ago gives age
					// 108,000,000 > 86,400,000, so the status is STALE and no playlist is
					// returned. A timestamp ahead of the clock gives a negative age and is also
					// STALE.
					if (maxAge>0L && (age<0L || age>maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = loader.read(this);
				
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
		return list;
	}
	
	/**
	 * Persists the status with commit(), which writes synchronously, so a readStatus call made
	 * after this returns sees the new value. The preferences file name must match the one in
	 * readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271966.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers must set the status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast( bcast );
	}
	
	/**
	 * These action strings select the job in onHandleIntent; ACTION_CANCEL is also checked in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev662530.app754365.Audio271966.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev662530.app754365.Audio271966.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev662530.app754365.Audio271966.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev662530.app754365.Audio271966.PlaylistManager.action.EXPAND";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app754365.Audio271966.PlaylistManager.broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_LOADED =  "com.mivorio.dev662530.app754365.Audio271966.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =  "com.mivorio.dev662530.app754365.Audio271966.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =  "com.mivorio.dev662530.app754365.Audio271966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =  "com.mivorio.dev662530.app754365.Audio271966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
