/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a saved playlist and checks its
 * age, EXPAND builds a full playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. The current playlist lives in a static field that
 * the jobs and callers read and replace, and each outcome goes out as a broadcast with the file
 * name, playlist id or status as extras. Every status change is also written to shared
 * preferences, so the static getStatus helpers can report progress to other components. CANCEL is
 * acted on in onStartCommand, on the main thread, while the worker may still be busy.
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

public class Audio271680_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status, used for the status extra in broadcasts; getStatus reads
	 * the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static and unsynchronized. LOAD and EXPAND replace it on success, and SAVE and EXPAND read
	 * it.
	 */
	private static Playlist currentPlaylist; // The current main playlist.
	private volatile boolean cancelled;

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load finishes, is neither cancelled nor failed, and is
	 * young enough; otherwise it returns null. A missing file maps to NOT_FOUND and other I/O
	 * errors to ERROR_LOADING, with the subclass caught first.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try
		{
			// The time is taken before the load starts, so time spent loading does not add to the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed())
			{
				long age = now - loader.timestamp;
				// A maxAgeMS of zero or less turns the check off, and a future timestamp (negative
				// age) counts as stale. With the one-day default, a playlist saved two days
				// earlier yields STALE and null.
				if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS))
					setStatus(PlaylistStatus.STALE);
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
	 * Reads the status that setStatus persisted and reports UNKNOWN when none is stored. valueOf
	 * throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name is rejected before any file work. Success broadcasts
	 * the file name and returns early; a rejection or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the in-memory field, so callers set the error status first and
	 * broadcast second.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Notify clients we were unable to load/save/expand the playlist
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio271680_PlaylistManager()
	{
		super("Audio271680_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING. Otherwise a pending or running load
		// is marked cancelled, as is a running or pending expansion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAgeMS = intent.getLongExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Cancellation is checked before the result, so a CANCEL that arrived during
					// the load reports CANCELLED_LOADING even if a playlist was read.
					Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// Playlist loading may have been cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Notify clients of successful load
						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						}
					}
					else
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						resultIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(resultIntent);
					}
				}
			}
			else if ("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final int filesResId, titlesResId, descriptionsResId, trackTypesResId;

				// Expansion starts from the current playlist; without one the job ends with
				// ERROR_EXPANDING.
				Playlist rawPlaylist = Audio271680_PlaylistManager.getPlaylist();

				Playlist expandedPlaylist = null;
				String rawPlaylistId = null;
				if (rawPlaylist != null)
				{
					rawPlaylistId = rawPlaylist.id;
					filesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
					boolean saveIt = false;
					// The save flag is read only when the name is not empty; savePlaylist still
					// rejects a missing name.
					if (!"".equals(filename))
						saveIt = intent.getBooleanExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					}
					else if (rawPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
							if (expander != null)
							{
								// The four arrays are passed to expand together, after the id and
								// title prefixes and suffixes are copied from the current
								// playlist.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Build the track listing from the resource arrays.
								expander.idPrefix = rawPlaylist.idPrefix;
								expander.titlePrefix = rawPlaylist.titlePrefix;
								expander.idSuffix = rawPlaylist.idSuffix;
								expander.titleSuffix = rawPlaylist.titleSuffix;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion takes priority over a built result, and a null
					// result reports ERROR_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rawPlaylistId);
					}
					else
					{
						// Notify clients of successful expansion
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getPlaylist see it.
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(resultIntent);
						}

						// Save playlist?
						if (saveIt)
							savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, rawPlaylistId);
				}

			}
			else if ("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev662530.app754365.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current at this moment, which may be a loaded one or
				// an expanded one.
				savePlaylist(Audio271680_PlaylistManager.getPlaylist(), filename);
			}
			else if ("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancel is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so CANCEL reaches a job the worker
		// is still running. The CANCEL intent is still passed on to the queue, where
		// onHandleIntent does nothing with it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app754365.Audio271680.PlaylistManager.action.CANCEL".equals(action))
			{
				// Set here and checked by the worker after a load and before an expansion.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
