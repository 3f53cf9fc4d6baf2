/*
 * Holds static helpers for one HTTP download. openConnection sets timeouts and headers, and
 * isUnacceptableContentType screens the response's type. downloadToFile streams the body into a
 * temporary file, reports progress, then moves the file into place. Callers open the connection,
 * may check its type, then hand it to downloadToFile, which closes both streams and disconnects.
 */
package com.mivorio.dev662530.app754365;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads over HTTP into a file, for FileDownloader. */
public final class HttpDownloader {

    /** Told of each block written, then of the bytes so far; returning true stops the download. */
    public interface ProgressCallback {
        boolean onProgress(long progress);

        void onBytesWritten(long bytesWritten);
    }

    private HttpDownloader() {
    }

    /** A connection to url, not opened yet; accept and userAgent are sent when not null. */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout,
            int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds, and 0 means wait without limit.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** Whether the response's MIME type (its parameters left out) is one of unacceptable. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so the collection must hold
        // lower-case types. A response with no Content-Type never counts as unacceptable.
        return type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to file. It is written beside it first and takes file's name only
     * when it is complete, so a failed or stopped download leaves no file. A response that is an
     * error (a 404) throws FileNotFoundException.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        // The stream is opened before the part file is created, so an error response throws
        // without leaving a file behind.
        InputStream in = connection.getInputStream();
        // For a target named track.mp3, the bytes go to track.mp3.part.
        File part = new File(file.getPath() + ".part");
        OutputStream out = new FileOutputStream(part);
        boolean complete = false;
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                // Each block of at most 8192 bytes is reported by itself, then the running total:
                // after reads of 8192 and 3000, onProgress gets 8192 and then 11192.
                callback.onBytesWritten(n);
                total += n;
                if (callback.onProgress(total)) {
                    // Stopping returns with no exception, and finally still runs and removes the
                    // part file.
                    return;
                }
            }
            complete = true;
        } finally {
            in.close();
            out.close();
            connection.disconnect();
            // The part file is renamed only after a complete read; an incomplete read or a failed
            // rename deletes it, and the check below then throws.
            if (!complete || !part.renameTo(file)) {
                part.delete();
            }
        }
        if (!file.exists()) {
            throw new IOException("Unable to write " + file);
        }
    }
}
