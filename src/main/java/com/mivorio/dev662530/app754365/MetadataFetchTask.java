/*
 * Fetches a live stream's status page on a background thread, parses its first line into a
 * TrackInfo2 and reports to the listener on the UI thread. doInBackground records the URL and an
 * error code in fields that onPostExecute reads afterwards, so one task serves one URL.
 */
package com.mivorio.dev662530.app754365;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets the status of a live stream from its server's status page, SHOUTcast v1 style: "/7.html"
 * at the root of the stream's URL, whose body is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 * execute takes the stream's URL. On failure the listener gets onError with that URL and a code
 * (-1: the page is no status page, -3: the server has no status page; the screens fetch that
 * stream's status no more; -2: the server can't be reached), then onResult(null), because the
 * result path is what closes the screen's progress dialog.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {

    interface ResultListener {
        void onResult(TrackInfo2 info);

        void onError(String url, int code);
    }

    private static final int NOT_A_STATUS_PAGE = -1;
    private static final int UNREACHABLE = -2;
    private static final int NO_STATUS_PAGE = -3;

    private final ResultListener listener;
    private String url;
    private int error;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // The leading slash replaces the stream URL's whole path, keeping its scheme, host and
            // port.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast v1 server gives its status page to browsers only; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any response other than 200 counts as no status page (-3). A failure to connect
            // throws IOException here, which gives -2.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = NO_STATUS_PAGE;
                return null;
            }
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line = in.readLine();
            // Tags are stripped before splitting, and the limit of 7 keeps commas in the song
            // title: <body>12,1,40,100,9,128,A, B</body> gives six numbers and the title "A, B".
            String[] fields = (line == null ? "" : line).replaceAll("<[^>]*>", "").split(",", 7);
            // An empty body, or one with fewer than seven fields, gives code -1.
            if (fields.length < 7) {
                error = NOT_A_STATUS_PAGE;
                return null;
            }
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                // A field that isn't a whole number throws NumberFormatException, which is caught
                // below as -1.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], fields[6].trim());
        } catch (NumberFormatException e) {
            error = NOT_A_STATUS_PAGE;
        } catch (IOException e) {
            error = UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // onError comes first, so the listener sees the error before onResult(null).
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onResult(info);
    }
}
