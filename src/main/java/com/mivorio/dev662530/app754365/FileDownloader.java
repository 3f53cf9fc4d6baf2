/*
 * Downloads one file per request intent on the IntentService worker thread and reports each stage
 * as a broadcast: downloading, progress, downloaded, error or cancelled. onHandleIntent reads the
 * request extras and calls downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock
 * and hands an HTTP connection to HttpDownloader together with a ProgressListener. A cancel intent
 * arriving through onStartCommand, or a call to onDestroy, sets the shared volatile cancelled flag
 * and the current listener's flag. The listener returns that flag to HttpDownloader from each
 * progress callback.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * URI of the request being handled; onStartCommand compares cancel requests against it from
	 * another thread.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	/**
	 * Listener of the current download, replaced on each downloadFile call; both cancellation
	 * paths set its flag.
	 */
	ProgressListener progress;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the written or already existing file. Returns null when either path argument is
	 * null, or after broadcasting an error for an IOException.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite) {
		if (fromUri != null && toPath != null) {
			File outputFile = new File(toPath);
			// When toPath names a directory, the file name comes from URLUtil.guessFileName on the
			// URI and is placed inside that directory.
			if (outputFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				outputFile = new File(outputFile, filename);
			}
			// With overwrite false, an existing file counts as success, so no network access and
			// no DOWNLOADING broadcast happen.
			if (!overwrite && outputFile.exists())
				return outputFile;
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (lock != null) {
					// Without reference counting, the single release in finally frees the lock
					// however many times it was acquired.
					lock.setReferenceCounted(false);
					try {
						lock.acquire();
					}
					catch (UnsupportedOperationException e) {
						// A failed acquire is only logged; the download continues without the
						// lock.
						e.printStackTrace();
					}
				}
				// Announce to the world that we're downloading a file.
				Intent i = new Intent();
				i.setAction("com.mivorio.dev662530.app754365.FileDownloader.broadcast.DOWNLOADING");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", fromUri);
				i.putExtra("com.mivorio.dev662530.app754365.extra.TO_PATH", outputFile.getAbsolutePath());
				sendBroadcast(i);
				progress = new ProgressListener(fromUri);
				if (fromUri == null)
					throw new IllegalArgumentException("spec cannot be null");
				HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					// A matching content type becomes a FileNotFoundException, which is an
					// IOException, so it takes the same error broadcast and null return as a
					// network failure.
					if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptableContentType(connection, unacceptableMimeTypes))
						throw new FileNotFoundException("Unacceptable content-type.");
					HttpDownloader.downloadToFile(connection, outputFile, progress);
				}
				return outputFile;
			}
			catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage());
				return null;
			}
			finally {
				// Releases only when held, because the lock may be null or its acquire may have
				// failed.
				if (lock != null && lock.isHeld())
					lock.release();
			}
		}
		return null;
	}

	private void broadcastCancelled(String uri) {
		// Announce to the world that we cancelled.
		Intent i = new Intent();
		i.setAction("com.mivorio.dev662530.app754365.FileDownloader.broadcast.CANCELLED");
		i.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", uri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	private void broadcastError(String uri, String message) {
		// Announce to the world that something has gone horribly wrong.
		Intent i = new Intent();
		i.setAction("com.mivorio.dev662530.app754365.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", uri);
		i.putExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE", message);
		sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// Makes a running onHandleIntent broadcast CANCELLED instead of DOWNLOADED, and makes the
		// listener report cancellation to HttpDownloader.
		cancelled = true;
		if (progress != null)
			progress.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev662530.app754365.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev662530.app754365.extra.OVERWRITE", true);

		// A missing source or destination is reported as an ERROR broadcast whose FROM_URI may be
		// null.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}
		File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Checked before the result, so a cancelled run broadcasts CANCELLED even when a file was
		// returned.
		if (cancelled) {
			// The cancelled flag might have been set by a call to onStartCommand
			// instead of onDestroy. We still need to notify the app.
			broadcastCancelled(fromUri);
			return;
		}
		if (f != null) {
			// AUTOPLAY is not used here; it is only echoed back in the DOWNLOADED broadcast.
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", false);

			// Announce to the world that we've finished downloading.
			String uri = fromUri;
			String path = f.getAbsolutePath();
			Intent i = new Intent();
			i.setAction("com.mivorio.dev662530.app754365.FileDownloader.broadcast.DOWNLOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", uri);
			i.putExtra("com.mivorio.dev662530.app754365.extra.TO_PATH", path);
			i.putExtra("com.mivorio.dev662530.app754365.extra.AUTOPLAY", autoplay);
			sendBroadcast(i);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if this is a request to cancel. If so, schedule the service
		// to destroy itself.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev662530.app754365.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI");
				// A cancel without FROM_URI stops whatever is running. One with a URI stops only
				// the matching current download. An empty string matches nothing.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
					cancelled = true;
					if (progress != null)
						progress.cancelled = true;
					broadcastCancelled(fromUri);
					stopSelf();
				}
			}
		}
		// Cancel intents also reach super, so IntentService queues them for onHandleIntent like
		// any other intent.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressListener implements HttpDownloader.ProgressCallback {
		private String fromUri;
		/**
		 * Running sum of the bytes written, sent as TOTAL_BYTES with each progress broadcast.
		 */
		private long totalBytes;
		boolean cancelled;

		ProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long progress) {
			if (!cancelled) {
				// Announce to the world that we've made progress.
				String uri = fromUri;
				long p = progress;
				long t = totalBytes;
				Intent i = new Intent();
				i.setAction("com.mivorio.dev662530.app754365.FileDownloader.broadcast.PROGRESS");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", uri);
				i.putExtra("com.mivorio.dev662530.app754365.extra.PROGRESS_BYTES", p);
				i.putExtra("com.mivorio.dev662530.app754365.extra.TOTAL_BYTES", t);
				sendBroadcast(i);
			}
			return cancelled;
		}

		@Override
		public final void onBytesWritten(long bytesWritten) {
			totalBytes += bytesWritten;
		}
	}
}
