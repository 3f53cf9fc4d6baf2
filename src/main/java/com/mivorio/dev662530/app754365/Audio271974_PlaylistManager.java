/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Every step writes its status both to a field and
 * to private SharedPreferences, so the static helpers can query progress from any context without
 * binding to the service. The loaded or expanded playlist is kept in a static field that outlives
 * the service instance and is read back by later expand and save intents. Cancel intents are
 * caught in onStartCommand on the main thread, so they can flag the loader or expander while the
 * worker is still busy with an earlier intent.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev662530.app754365.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app754365.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands playlists in a service.
	 The service may receive three different actions:
	 * 	ACTION_LOAD = load a playlist (with an optional maximum age)
     * 	ACTION_SAVE = save the current playlist
     * 	ACTION_EXPAND = expand the current playlist
	 * Loading and expanding operations can be cancelled by sending on ACTION_CANCEL.
     */
public class Audio271974_PlaylistManager extends IntentService
	{
	
	
	
	
	

	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
	 * so setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;

	public Audio271974_PlaylistManager() {
		super("Audio271974_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	/**
	 * Returns null whenever no fresh playlist was read: stale, not found, I/O error, or a
	 * cancelled or failed loader; the last two leave the status as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
		{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
			try
				{
				// Taken before load so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
					{
					long age = now - loader.timestamp;
					// With the default maxAge of 86400000 ms, a file stamped 90000000 ms ago gives
					// age 90000000 > 86400000, so it is STALE and null is returned; a maxAge of
					// zero or less disables the check, and a negative age (timestamp ahead of now)
					// counts as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						{
						setStatus(PlaylistStatus.STALE);
						}
					else
						{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			catch (FileNotFoundException e)
				{
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException e)
				{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
		return playlist;
		}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name used in setStatus, or the helpers would read a different
		// file.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
		}

	static void setCurrentPlaylist(Playlist playlist)
		{
		currentPlaylist = playlist;
		}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; on success the
	 * early return keeps the error broadcast from also being sent.
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
			{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
				{
				loader.save(this, filename);
				// Save successful
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedbroadcast = new Intent();
				playlistSavedbroadcast.setAction("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedbroadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedbroadcast);
				return;
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			}
		// Save error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("STATUS", status.name());
				editor.commit();
				}
			}
		}

	/**
	 * The STATUS extra comes from the field, not from a parameter, so callers set the failure
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId)
		{
		Intent playlistErrorBroadcast = new Intent();
		playlistErrorBroadcast.setAction("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.ERROR");
		playlistErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorBroadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			playlistErrorBroadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			playlistErrorBroadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(playlistErrorBroadcast);
		}

	/**
	 * These helpers report the last persisted status, which stays in preferences after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
		{
		return readStatus(context) == PlaylistStatus.EXPANDING;
		}

	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		}

	static boolean isSavingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = Audio271974_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		}

	@Override
	public void onDestroy()
		{
		// Make sure we abort any load or expand operation
		if (status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (intent != null)
			{
			String intentAction = intent.getAction();

			if ("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.action.LOAD".equals(intentAction))
				{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86400000 ms, 24 hours.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename))
					{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancelled flag is only ever set to true, so once a cancel arrives every
					// later load handled by this instance reports CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
						{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						}
					else
						{
						// A null result here means stale, not found, I/O error or a failed load;
						// the STATUS extra lets receivers tell these apart.
						if (playlist != null)
							{
							if (playlist != null)
								{
								Intent playlistLoadedBroadcast = new Intent();
								playlistLoadedBroadcast.setAction("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								playlistLoadedBroadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedBroadcast);
								}
							}
						else
							{
							Intent playlistNotLoadedBroadcast = new Intent();
							playlistNotLoadedBroadcast.setAction("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedBroadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedBroadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedBroadcast);
							}
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					}
				}
			else if ("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.action.EXPAND".equals(intentAction))
				{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Local copy so a concurrent setCurrentPlaylist cannot swap the playlist partway
				// through expanding.
				Playlist current = currentPlaylist;
				if (current != null)
					{
					String playlistId = current.id;
					// The four resource ids default to 0 and are all passed to getStringArray, so
					// a caller must supply each of them.
					int filesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so the save is attempted and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any resource work so a cancel that came in first avoids the
					// expansion entirely.
					if (cancelled)
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
						}
					else
						{
						if (current != null)
							{
							Resources r = this.getResources();
							if (r != null)
								{
								expander = new PlaylistExpander(current.id, current.title);
								if (expander != null)
									{
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									// Metadata is copied from the current playlist so the expanded
									// one keeps its author, description, image and link.
									expander.author = current.author;
									expander.description = current.description;
									expander.imageUrl = current.imageUrl;
									expander.link = current.link;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
					// Checked after expand because a cancel can reach the expander via
					// onStartCommand while expand is running.
					if ((expander != null) && expander.isCancelled())
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						}
					else if (playlist != null)
						{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
							{
							Intent playlistExpandedBroadcast = new Intent();
							playlistExpandedBroadcast.setAction("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedBroadcast.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(playlistExpandedBroadcast);
							}
						// Saving runs inside the same intent, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
						}
					else
						{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				}
			else if ("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.action.SAVE".equals(intentAction))
				{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
				// With no current playlist this ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
				}
			else if ("com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.action.CANCEL".equals(intentAction))
				{
				// Cancelling is handled in onStartCommand
				}
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Runs on the main thread before the intent is queued, so cancellation reaches work
		// already in progress; the cancel intent is still passed to super and later handled as a
		// no-op in onHandleIntent.
		if ((intent != null) && "com.mivorio.dev662530.app754365.Audio271974.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service triggers onDestroy, which cancels again any loader or expander
			// still running or pending.
			stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
		}
	}
