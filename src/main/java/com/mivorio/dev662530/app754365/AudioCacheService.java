/*
 * Keeps an in-memory cache of audio files' download states and turns download and
 * cache-persistence requests into work for three helper services: FileDownloader, AudioCacheLoader
 * and AudioCacheSaver. Requests arrive as intents in onStartCommand or as direct calls through the
 * bound CacheBinding interface. Results come back as broadcasts to three receivers registered in
 * onCreate, which update the cache and re-broadcast under this service's own action names. Loading
 * and saving share the fields loadingFile, savingFile, loadedFile and pendingFile. requestCache
 * relies on them to save the current cache first and load the requested one only after the saver
 * reports back.
 */
package com.mivorio.dev662530.app754365;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev662530.app754365.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheBinding by forwarding each call to the current cache object, so bound clients
 * and the receivers below see the same state.
 */
public class AudioCacheService extends Service implements CacheBinding
{
	/**
	 * Applies FileDownloader results to the cache, but only for non-empty URIs the cache already
	 * contains; broadcasts about other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev662530.app754365.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI");

				if (file != null && file.length() > 0 && cache.contains(file))
				{
					String path = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.TO_PATH");
					// Setting the status first updates the cache's status listener path before the
					// service-level DOWNLOADING broadcast goes out.
					cache.setStatus(file, CacheState.DOWNLOADING);
					broadcastDownloading(file, path);
				}
			}

			if ("com.mivorio.dev662530.app754365.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI");

				if (file != null && file.length() > 0 && cache.contains(file))
				{
					String path = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.TO_PATH");
					// The downloaded flag is set before the status, so both are in place before
					// broadcastDownloaded reports the file.
					cache.setDownloaded(file, true);
					cache.setStatus(file, CacheState.DOWNLOADED);
					// Autoplay comes back from the downloader's broadcast, which carries the value
					// download() put in its request intent.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
					broadcastDownloaded(file, path, autoplay);
				}
			}
			else if ("com.mivorio.dev662530.app754365.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI");

				if (file != null && file.length() > 0 && cache.contains(file))
				{
					// A cancelled download only updates the status; no separate cancel broadcast
					// is sent from here.
					cache.setStatus(file, CacheState.CANCELLED);
				}
			}
			else if ("com.mivorio.dev662530.app754365.FileDownloader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI");

				if (file != null && file.length() > 0 && cache.contains(file))
				{
					cache.setStatus(file, CacheState.ERROR);

					// With a message, the error is re-broadcast with the message and file; without
					// one, broadcastError() sends an empty file extra and no message.
					String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					if (error != null && error.length() > 0)
					{
						Intent errorIntent = new Intent();

						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
						errorIntent.putExtra(EXTRA_FILE, file);

						AudioCacheService.this.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Accepts only the result for the name in loadingFile, so results for a load that is no longer
	 * current are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev662530.app754365.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(loadingFile))
				{
					loadedFile = file;
					// The cache is replaced by the map carried in the intent, which has no status
					// listener until the one below is attached.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev662530.app754365.extra.AUDIO_CACHE");

					// A load that satisfies the pending request clears it, so a later save
					// completion does not load the same file again.
					if (file.equals(pendingFile))
						pendingFile = "";

					cache.setStatusListener(new CacheStatusListener() {
						@Override
						public void onStatusChanged(String file, CacheState status) {
							broadcastStatus(file, status);
							if (statusListener != null)
								statusListener.onStatusChanged(file, status);
						}
					});
					// The loaded broadcast goes out before loadingFile is cleared; once cleared,
					// the same file may be loaded again.
					broadcastLoaded(file);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev662530.app754365.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(loadingFile))
				{
					broadcastCancelled(file);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev662530.app754365.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(loadingFile))
				{
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Whether the save succeeded, was cancelled or failed, a waiting requestCache target is loaded
	 * afterwards. For example, with loadedFile "a.dat", requestCache("b.dat") sets pendingFile to
	 * "b.dat" and saves "a.dat". SAVED for "a.dat" then calls loadCache("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev662530.app754365.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile))
				{
					broadcastSaved(file);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						// Cleared after loadCache so the pending name is used once.
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev662530.app754365.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Notify, then try loading the pending file
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile))
				{
					broadcastCancelled(file);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev662530.app754365.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Notify, then try loading the pending file
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile))
				{
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Actions this service broadcasts to its listeners. Each one is sent with CATEGORY_DEFAULT.
	 */
	protected static final String BROADCAST_PREFIX = "com.mivorio.dev662530.app754365.AudioCache.broadcast.";
	public final static String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public final static String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
	public final static String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	public final static String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
	public final static String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	public final static String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED"; 
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	
	/**
	 * Actions accepted by onStartCommand. START and SET_ITEM currently do nothing there.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev662530.app754365.AudioCache.action.";
	public final static String ACTION_START = ACTION_PREFIX + "START";
	public final static String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
	public final static String ACTION_DELETE = ACTION_PREFIX + "DELETE";
	public final static String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
	public final static String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
	public final static String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
	
	public static final String EXTRA_FILE = "com.mivorio.dev662530.app754365.extra.FILE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app754365.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE";
	
	/**
	 * Starts as a fresh map, is replaced on each successful load and is set to null in onDestroy;
	 * every accessor checks for null.
	 */
	private CacheBinding cache;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private boolean saving;
	/**
	 * savingFile and loadingFile hold the name of the operation in flight, or "" when idle.
	 * Receivers match results against them, and saveCache and loadCache refuse to restart the same
	 * name.
	 */
	private String savingFile;
	private boolean loading;
	private String loadingFile;
	
	/**
	 * Stays empty until the first successful load. requestCache uses it to decide whether the
	 * current cache must be saved first, and onDestroy saves under it.
	 */
	private String loadedFile = "";
	/**
	 * Name to load once the current save finishes, or "" if none.
	 */
	private String pendingFile = "";
	
	/**
	 * Single external listener. Each cache status change is broadcast first and then forwarded to
	 * it.
	 */
	private CacheStatusListener statusListener;
	
	public AudioCacheService()
	{
		cache = new AudioCacheMap();
	}

	private final Handler handler = new Handler();
	
	@Override
	public void onCreate()
	{
		// Replaces a missing cache or the EMPTY sentinel with a usable map before a listener is
		// attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY )
		{
			cache = new AudioCacheMap();
		}
		
		// Turns every status change into a STATUS_CHANGE broadcast and forwards it to the external
		// listener.
		cache.setStatusListener(new CacheStatusListener() {
			@Override
			public void onStatusChanged(String file, CacheState status) {
				broadcastStatus(file, status);
				if (statusListener != null)
					statusListener.onStatusChanged(file, status);
			}
		});
		
		// Receivers are created only when absent, so a second onCreate does not register
		// duplicates.
		if (downloaderReceiver == null)
		{
			IntentFilter filters = new IntentFilter("com.mivorio.dev662530.app754365.FileDownloader.broadcast.DOWNLOADED");
			filters.addAction("com.mivorio.dev662530.app754365.FileDownloader.broadcast.DOWNLOADING");
			filters.addAction("com.mivorio.dev662530.app754365.FileDownloader.broadcast.CANCELLED");
			filters.addAction("com.mivorio.dev662530.app754365.FileDownloader.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, filters);
			}
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filters = new IntentFilter("com.mivorio.dev662530.app754365.AudioCacheSaver.broadcast.SAVED");
			filters.addAction("com.mivorio.dev662530.app754365.AudioCacheSaver.broadcast.CANCELLED");
			filters.addAction("com.mivorio.dev662530.app754365.AudioCacheSaver.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filters);
			}
			
			// Saving and loading state is reset together with receiver creation, because no result
			// from an earlier receiver can arrive anymore.
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter filters = new IntentFilter("com.mivorio.dev662530.app754365.AudioCacheLoader.broadcast.LOADED");
			filters.addAction("com.mivorio.dev662530.app754365.AudioCacheLoader.broadcast.CANCELLED");
			filters.addAction("com.mivorio.dev662530.app754365.AudioCacheLoader.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filters);
			}
			
			loading = false;
			loadingFile = "";
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From Android 13 (TIRAMISU) on, receivers are registered with RECEIVER_NOT_EXPORTED;
		// earlier versions use the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Unregisters the receivers, saves the loaded cache and detaches the listener. Results of that
	 * final save are no longer received.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			saving = false;
			// Clearing savingFile here keeps saveCache(loadedFile) below from being skipped by its
			// same-name check when a save of that file was already running.
			savingFile = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loading = false;
			loadingFile = "";
		}
		
		// Does nothing when no cache was ever loaded, because saveCache ignores an empty name.
		saveCache(loadedFile);
		
		if (cache != null)
		{
			// The listener refers back to this service, so it is detached before the cache
			// reference is dropped.
			cache.setStatusListener((CacheStatusListener) null);
		}
		
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		final String action = intent.getAction();

		// Each action is handled synchronously and the service is START_NOT_STICKY, so the system
		// will not restart it to redeliver a command.
		if (action.equals(AudioCacheService.ACTION_START))
		{
		}
		else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
		{
			String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// A missing or empty filename falls back to the fixed default cache file name.
			// LOAD_CACHE below does the same.
			if (file == null || file.length() == 0)
				file = "com.mivorio.dev662530.app754365_cache.dat";

			saveCache(file);
		}
		else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE))
		{
			String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (file == null || file.length() == 0)
				file = "com.mivorio.dev662530.app754365_cache.dat";

			loadCache(file);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{

		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			// Overwrite and autoplay default to false when the extras are missing.
			String from = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev662530.app754365.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);
			download( from, overwrite, autoplay );
		}
		else if (action.equals(ACTION_DELETE))
		{
			String from = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI");
			deleteCachedFile( from );
		}
		
		return START_NOT_STICKY;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(String file)
	{
		// Once onDestroy has set cache to null, this and the accessors below return neutral
		// values: an empty item, "", false or CacheState.NONE.
		if (cache != null)
			return cache.getItem(file);

		return CacheItem.empty();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#getCacheDirectory()
	 */
	@Override
	public final String getCacheDirectory()
	{
		if (cache != null)
			return cache.getCacheDirectory();

		return "";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#contains(java.lang.String)
	 */
	@Override
	public final boolean contains(String file)
	{
		if (cache != null)
		{
			return cache.contains(file); 
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#isCached(java.lang.String)
	 */
	@Override
	public final boolean isCached(String file)
	{
		if (cache != null)
			return cache.isCached(file);

		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#getStatus(java.lang.String)
	 */
	@Override
	public final CacheState getStatus(String file)
	{
		if (cache != null)
			return cache.getStatus(file);

		return CacheState.NONE;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#getFilePath(java.lang.String)
	 */
	@Override
	public final String getFilePath(String file)
	{
		if (cache != null)
			return cache.getFilePath(file);

		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#getFileName(java.lang.String)
	 */
	@Override
	public final String getFileName(String file)
	{
		if (cache != null)
			return cache.getFileName(file);

		return "";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#getTempPath(java.lang.String)
	 */
	@Override
	public final String getTempPath(String file)
	{
		if (cache != null)
			return cache.getTempPath(file);
		
		return "";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#setStatusListener(com.mivorio.dev662530.app754365.CacheBinding.CacheStatusListener)
	 */
	@Override
	public final void setStatusListener(CacheStatusListener l)
	{
		// Only stored; both status-listener callbacks read it at call time, so it can be changed
		// or cleared at any moment.
		statusListener = l;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#setProgress(java.lang.String, int)
	 */
	@Override
	public final void setProgress(String file, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(file, progress);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#setProgressAndStatus(java.lang.String, int, com.mivorio.dev662530.app754365.CacheItem.CacheState)
	 */
	@Override
	public final void setProgressAndStatus(String file, int progress, CacheState status)
	{
		if (cache != null)
		{
			cache.setProgressAndStatus(file, progress, status);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#setStatus(java.lang.String, com.mivorio.dev662530.app754365.CacheItem.CacheState)
	 */
	@Override
	public final void setStatus(final String file, final CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(file, status);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#setPath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setPath(final String file, final String path)
	{
		if (cache != null)
		{
			cache.setPath(file, path);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivorio.dev662530.app754365.CacheBinding#setDownloaded(java.lang.String, boolean)
	 */
	@Override
	public final void setDownloaded(String file, boolean downloaded)
	{
		if (cache != null)
		{
			cache.setDownloaded(file, downloaded);
		}
	}
	
	/**
	 * Returns true if the file is already on disk or a download was queued. It returns false if
	 * there is no cache, the name is empty or storage is not writable.
	 */
	public final boolean download( String file, boolean overwrite, boolean autoplay )
	{
		if (cache == null || file == null || file.length() <= 0)
			return false;
		
		// A cache entry marked cached but with no file on disk falls through and is downloaded
		// again.
		if (!overwrite && cache.isCached(file))
		{
			String filepath = cache.getFilePath(file);
			
			File f = new File(filepath);
			
			if (f.exists())
			{
				// The status becomes READY and ALREADY_IN_CACHE is broadcast instead of starting a
				// download.
				cache.setStatus(file, CacheState.READY);

				// Send already in cache message
				Intent in = new Intent();
				in.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
				in.addCategory(Intent.CATEGORY_DEFAULT);
				
				in.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", file);
				in.putExtra("com.mivorio.dev662530.app754365.extra.TO_PATH", filepath);
				in.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", autoplay);
				
				this.sendBroadcast(in);
				
				return true;
			}
		}
		
		if (StorageUtils.isStorageWritable())
		{
			// The status becomes QUEUED first and changes to DOWNLOADING when the downloader's
			// broadcast arrives.
			cache.setStatus(file, CacheState.QUEUED);
			
			// Creates the cache directory so the downloader has somewhere to write.
			new File(cache.getCacheDirectory()).mkdirs();
			
			String topath = cache.getTempPath(file);
			
			// The item's path is set to the temp path before getFilePath is read for TO_PATH
			// below.
			cache.setPath(file, topath);
			
			Intent i = new Intent( this, FileDownloader.class );
			
			i.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", file);
			i.putExtra("com.mivorio.dev662530.app754365.extra.TO_PATH", cache.getFilePath(file));
			i.putExtra("com.mivorio.dev662530.app754365.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", autoplay);
			// The downloader always receives OVERWRITE false; the overwrite argument here only
			// decides whether the cached-file shortcut above is skipped.
			i.putExtra("com.mivorio.dev662530.app754365.extra.OVERWRITE", false);
			ArrayList<String> unacceptables = new ArrayList<String>();
			unacceptables.add("text/html");
			i.putStringArrayListExtra("com.mivorio.dev662530.app754365.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
			
			this.startService(i);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns false if there is no cache, the name is empty, storage is not writable or the file
	 * is not cached. Otherwise it returns true immediately, even though a real deletion finishes
	 * later in DeleteFileTask.
	 */
	public final boolean deleteCachedFile(final String file)
	{
		if (cache == null || file == null || file.length() <= 0)
			return false;
		
		if (!StorageUtils.isStorageWritable())
			return false;
		
		if (!cache.isCached(file))
			return false;
		
		final String filepath = cache.getFilePath(file);
		
		// An empty path means there is nothing to delete, so true is returned without touching the
		// entry.
		if (filepath == null || filepath.length() <= 0)
			return true;
		
		File f = new File(filepath);
		
		// A file already missing from disk only resets the entry, synchronously and without a
		// DELETED broadcast.
		if (!f.exists())
		{
			cache.setDownloaded(file, false);
			cache.setStatus(file, CacheState.READY);
			return true;
		}

		// The callback resets the entry and broadcasts DELETED only when deletion succeeded;
		// otherwise it sends an error naming the path.
		DeleteFileTask task = new DeleteFileTask( new DeleteFileTask.Callback() {
			@Override
			public void onDeleteFinished(boolean result) {
				if (result)
				{
					cache.setDownloaded(file, false);
					cache.setStatus(file, CacheState.READY);
					
					broadcastDeleted(file, filepath);
				}
				else
				{
					broadcastError(file, getString(R.string.unable_to_delete_file, filepath));
				}
			}
		});
		
		if (task != null)
		{
			task.execute(filepath);
		}
		
		return true;
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL request to FileDownloader. Its CANCELLED broadcast
	 * then sets the status through the receiver. Other states are left alone.
	 */
	public final void cancelDownload(String file)
	{
		if (cache == null || file == null || file.length() <= 0)
			return;
		
		CacheState status = cache.getStatus(file);
		
		if (status == CacheState.QUEUED)
		{
			// TODO: How to cancel waiting downloads?
		}
		else if (status == CacheState.DOWNLOADING)
		{
			Intent i = new Intent(
					"com.mivorio.dev662530.app754365.FileDownloader.action.CANCEL",
					null, getApplicationContext(),
					FileDownloader.class);
			
			i.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", file);
			
			this.startService(i);
		}			
	}
	
	/**
	 * Generic error with an empty file and no message, for failures that carry no details.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");

		this.sendBroadcast(intent);
	}
	
	final void broadcastStatus(final String file, CacheState status)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, for example "DOWNLOADING", so receivers compare
		// strings.
		intent.putExtra("com.mivorio.dev662530.app754365.extra.STATUS", status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, file);

		this.sendBroadcast(intent);
	}
	
	private void broadcastDownloading(final String file, final String path)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", file);
		intent.putExtra("com.mivorio.dev662530.app754365.extra.TO_PATH", path);

		this.sendBroadcast(intent);
	}
	
	private void broadcastError(final String file, final String error)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		intent.putExtra(EXTRA_FILE, file);

		this.sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(final String file, final String path, final boolean autoplay)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", file);
		intent.putExtra("com.mivorio.dev662530.app754365.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", autoplay);

		this.sendBroadcast(intent);
	}
	
	private void broadcastDeleted(final String file, final String path)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", file);
		intent.putExtra("com.mivorio.dev662530.app754365.extra.TO_PATH", path);

		this.sendBroadcast(intent);
	}
	
	/**
	 * Ignored for an empty name, a null cache or a name already being loaded. loadingFile is set
	 * before the loader starts so the loader receiver can match its result.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile))
		{
			Intent i = new Intent( this, AudioCacheLoader.class );

			i.putExtra(EXTRA_FILENAME, filename);

			loading = true;
			loadingFile = filename;
			this.startService(i);
			// Loading the pending file directly consumes it.
			if (filename.equals(pendingFile))
				pendingFile = "";
		}
	}
	
	/**
	 * With nothing loaded yet, the file loads directly. For a different file, the current cache is
	 * saved first and the new name is kept in pendingFile, which the saver receiver loads
	 * afterwards. For the file already loaded, any pending request is dropped.
	 */
	public final void requestCache(String filename)
	{
		if (filename.length() > 0)
		{
			if (loadedFile == null || loadedFile.length() == 0)
			{
				loadCache(filename);
			}
			else if (!filename.equals(loadedFile))
			{
				// Save the current cache first; the requested one loads once saving finishes
				pendingFile = filename;
				saveCache(loadedFile);
			}
			else 
			{
				pendingFile = ""; 
			}
		}
	}

	/**
	 * Ignored for an empty name, a null cache or a name already being saved. The cast requires the
	 * cache to be an AudioCacheMap, which the constructor, onCreate and the loader receiver
	 * provide.
	 */
	private void saveCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
		{
			Intent i = new Intent( this, AudioCacheSaver.class );

			i.putExtra("com.mivorio.dev662530.app754365.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			i.putExtra(EXTRA_FILENAME, filename);

			saving = true;
			savingFile = filename;
			this.startService(i);
		}
	}
	
	// Broadcast cache saved
	private void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

		this.sendBroadcast(intent);
	}
	
	// Broadcast cache loaded
		private void broadcastLoaded(final String filename)
		{
			Intent intent = new Intent();

			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

			this.sendBroadcast(intent);
		}
	
	// Broadcast cache load or save cancelled
	final void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

		this.sendBroadcast(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	/**
	 * Return the communication channel to the service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this service, typed as CacheBinding.
		return new ServiceBinder<CacheBinding>(this);
	}
	
}
