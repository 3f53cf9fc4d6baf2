/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and keeps the
 * resulting playlist in a static field shared by every instance in the process. Cancel requests
 * are handled in onStartCommand on the main thread by flagging the active loader or expander,
 * while load, expand and save intents queue up for onHandleIntent. Expansion works on the playlist
 * left by an earlier load, and saving can follow expansion or be requested on its own. Each step
 * records a PlaylistStatus in a volatile field and in SharedPreferences so other components can
 * poll it, and reports its outcome by broadcast.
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

public class Audio271981_PlaylistManager extends IntentService {
	
	/**
	 * Written on the main thread by CANCEL_ACTION and read on the worker thread, hence volatile;
	 * once set it stays true for this instance, so later loads and expands in the same instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;	
	
	/**
	 * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast send
	 * its name in STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String SHAREDPREFS = "com.mivorio.dev662530.app754365.Audio271981.PlaylistManager";  
	public static final String ORIGSHAREDPREFS = "com.mivorio.dev662530.app754365.PlaylistManager";  
	
	public static final String CANCEL_ACTION = SHAREDPREFS + ".action.CANCEL";
	public static final String LOAD_ACTION = SHAREDPREFS + ".action.LOAD";
	public static final String EXPAND_ACTION = SHAREDPREFS + ".action.EXPAND";
	public static final String SAVE_ACTION = SHAREDPREFS + ".action.SAVE";
	
	/**
	 * Extras use the ORIGSHAREDPREFS prefix while actions and broadcasts use SHAREDPREFS, so
	 * senders and receivers must use these constants rather than rebuild the names.
	 */
	public static final String FILENAME_EXTRA = ORIGSHAREDPREFS + ".extra.FILENAME";
	public static final String MAX_AGE_MSECS_EXTRA = ORIGSHAREDPREFS + ".extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = ORIGSHAREDPREFS + ".extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID_EXTRA = ORIGSHAREDPREFS + ".extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = ORIGSHAREDPREFS + ".extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = ORIGSHAREDPREFS + ".extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = ORIGSHAREDPREFS + ".extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_ID_EXTRA = ORIGSHAREDPREFS + ".extra.PLAYLIST_ID";

	public static final String STATUS_EXTRA = ORIGSHAREDPREFS + ".extra.STATUS";
	
	/**
	 * Static so the playlist outlives the service instance; LOAD and EXPAND replace it only on
	 * success, and SAVE writes whatever it holds.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio271981_PlaylistManager() {
		super("Audio271981_PlaylistManager");
	} 
	
	@Override
	public void onCreate() {
		super.onCreate();
	} 
	
	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is not marked cancelled
		// here.
		if (status!=PlaylistStatus.SAVING && loader!=null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander!=null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	} 
	
	@Override
	public int onStartCommand(Intent intent,int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent would only see it after the queued
			// work finishes; the intent still goes to super and is queued, but no branch in
			// onHandleIntent matches it.
			if (CANCEL_ACTION.equals(action)) {
				// Cancel any running load or expansion
				cancelled=true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        return (super.onStartCommand(intent, flags, startId));
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// The default of 86400000 ms is 24 hours; zero or a negative value turns the age
				// check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MSECS_EXTRA, 86400000L);
				if (fileName==null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// An empty name is passed on, so the error broadcast carries FILENAME_EXTRA as
					// ""; a null name omits it.
					broadcastError(fileName, null);
				}
				else {			
					final Playlist newPlaylist = loadPlaylist(fileName,maxAgeMillis);
					
					// Cancellation is checked after loading returns, so even a successfully read
					// playlist is discarded and loadedPlaylist keeps its previous value.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (newPlaylist!=null) {
						if (newPlaylist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(SHAREDPREFS + ".broadcast." + "PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist=newPlaylist;
							broadcastIntent.putExtra(Audio271981_PlaylistManager.FILENAME_EXTRA, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// STATUS_EXTRA lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart; if the loader reports failure without throwing, the status is
						// still LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(SHAREDPREFS + ".broadcast." + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio271981_PlaylistManager.STATUS_EXTRA, this.status.name());
						broadcastIntent.putExtra(Audio271981_PlaylistManager.FILENAME_EXTRA, fileName);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist origPlaylist = loadedPlaylist;
				if (origPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Pick up the files, titles, descriptions and tracktypes resource IDs
					final String playlistId = origPlaylist.id;
					// Missing extras default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four IDs.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA,0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA,0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA,0);
					final int tracktypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,0);
					final String fileName = intent.getStringExtra(FILENAME_EXTRA);
					// A non-empty name with the extra set saves afterwards; a null name keeps the
					// flag and then fails in savePlaylist with ERROR_SAVING.
					final boolean saveAfterExandingRequired = ("".equals(fileName)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Playlist newPlaylist=null; 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else if (origPlaylist!=null) {
						Resources res = getResources();
						if (res!=null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it;
							// the copied metadata keeps the original's description, image, author
							// and link in the expanded playlist.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander!=null) {
								final String [] filesArray = res.getStringArray(filesResId);
								final String [] titlesArray = res.getStringArray(titlesResId);
								final String [] descriptionsArray = res.getStringArray(descriptionsResId);
								final String [] tracktypesArray = res.getStringArray(tracktypesResId);
								expander.description = origPlaylist.description;
								expander.imageUrl = origPlaylist.imageUrl;
								expander.author = origPlaylist.author;
								expander.link = origPlaylist.link;
								newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, tracktypesArray).build();
							}
						}
					}
					// A cancel arriving during expansion wins over any result that expand
					// produced.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(SHAREDPREFS + ".broadcast." + "PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist=newPlaylist;
							broadcastIntent.putExtra(Audio271981_PlaylistManager.PLAYLIST_ID_EXTRA, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExandingRequired) {
							savePlaylist(newPlaylist,fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}	
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Saves the current static playlist; if nothing was loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist,fileName);
			}
		}
	}
	
	/**
	 * The clock is read before load, and loader.timestamp comes from the stored playlist. With
	 * maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds the limit, the status
	 * becomes STALE and null is returned without calling read. A timestamp in the future gives a
	 * negative age and is treated the same way.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist newPlaylist=null; 
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				final long currentMillis = System.currentTimeMillis();
				loader.load(this,fileName);
				if (!(loader.isCancelled() || loader.isFailed())) {
					final long playlistAgeMillis = currentMillis - loader.timestamp;
					if (maxAgeMillis>0L && (playlistAgeMillis<0L || playlistAgeMillis>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = loader.read(this);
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
		return(newPlaylist);
	}

	/**
	 * The new loader wrapping the playlist replaces the field; because status is SAVING first,
	 * onDestroy leaves it alone. SAVED is recorded before the success broadcast is sent.
	 */
	private void savePlaylist(Playlist currentPlaylist, String fileName) {
		if (currentPlaylist==null || fileName==null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader!=null) {
				try {
					loader.save(this,fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(SHAREDPREFS + ".broadcast." + "PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio271981_PlaylistManager.FILENAME_EXTRA, fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Used for every failure and cancellation; receivers tell the cause from STATUS_EXTRA, and the
	 * optional extras say which file or playlist was involved.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(SHAREDPREFS + ".broadcast." + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio271981_PlaylistManager.STATUS_EXTRA, this.status.name());
		if (fileName!=null) {
			broadcastIntent.putExtra(Audio271981_PlaylistManager.FILENAME_EXTRA, fileName);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(Audio271981_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any following broadcast,
	 * and getStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		SharedPreferences settings = this.getSharedPreferences(SHAREDPREFS, Context.MODE_PRIVATE);
		if (settings!=null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor!=null) {
				editor.putString("STATUS",newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name; a
	 * missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(Audio271981_PlaylistManager.SHAREDPREFS, Context.MODE_PRIVATE);
		if (settings!=null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}
	
	/**
	 * Reads the static field without synchronization; callers see whatever the worker last
	 * assigned.
	 */
	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}
	
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist=newPlaylist;
	}
	
	/**
	 * Based on the persisted status, so the answer stays true until the next setStatus call, even
	 * after this service instance has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return(currentStatus==PlaylistStatus.LOADING || currentStatus==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return(currentStatus==PlaylistStatus.SAVING || currentStatus==PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return(currentStatus==PlaylistStatus.EXPANDING);
	}
	

}
