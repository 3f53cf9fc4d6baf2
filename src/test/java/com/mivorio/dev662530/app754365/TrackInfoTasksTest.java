/*
 * Robolectric tests for the three background tasks that find track details. AssetInfoTask and
 * FileMetadataTask read tags through MediaMetadataRetriever, whose Robolectric shadow returns the
 * values or exceptions registered for an exact DataSource. MetadataFetchTask reads a stream's
 * status page over HTTP. Each task hands its result to a listener on the main thread, and every
 * call is recorded in got in order, so the expected lists show both the values and the order of
 * the callbacks. finish() must follow each execute, because nothing is delivered until the
 * background work is done and the main looper has run.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** What the listeners were handed, in order. */
    private final List<Object> got = new ArrayList<Object>();

    /**
     * Records each result, including null when the tags could not be read.
     */
    private final TrackInfoListener tagListener = info -> got.add(info);

    /**
     * Success records the TrackInfo2, and a failure records the URL and code as one string, so
     * both kinds fit in got.
     */
    private final MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
        @Override
        public void onResult(TrackInfo2 info) {
            got.add(info);
        }

        @Override
        public void onError(String url, int code) {
            got.add(url + " " + code);
        }
    };

    /** Waits for the background work, then runs the callback on the UI thread. */
    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        // Waits up to 10 seconds for the background work, rethrowing its failure or a timeout.
        task.get(10, TimeUnit.SECONDS);
        // The result reaches the listener from the main looper, which Robolectric runs only when
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers the tags the shadow retriever returns for this exact source; a task reading any
     * other source finds none.
     */
    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetTaskReadsTheTagsOfABundledTrack() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio271691/playlist_754365_662530_271691/morning_tune.ogg");
        // The source is built from the same descriptor, start offset and length the task will get,
        // so the shadow matches it.
        tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                "Mivorio Players", "Bundled Tunes", "2023");
        AssetInfoTask task = new AssetInfoTask(tagListener);
        task.execute(file);
        finish(task);
        TrackInfo info = (TrackInfo) got.get(0);
        assertEquals(Arrays.asList("Mivorio Players", "Bundled Tunes", "2023"),
                Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void fileTaskReadsTheTagsOfADownloadAndGivesNullForAFileItCantRead() throws Exception {
        String download = StandInServer.BASE + "/media/episode1.ogg";
        tag(DataSource.toDataSource(download), "Stand-in", "Feed", "2024");
        // A retriever given this path throws, and the test expects the task to turn that into a
        // null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.ogg"),
                new IllegalArgumentException());
        for (String path : new String[] {download, "/no/such.ogg"}) {
            // A new task each time, since one task can be executed only once. The tasks run one
            // after the other, so got's order follows the path order.
            FileMetadataTask task = new FileMetadataTask(tagListener);
            task.execute(path);
            finish(task);
        }
        assertEquals("Stand-in", ((TrackInfo) got.get(0)).artist);
        assertNull(got.get(1));
    }

    @Test
    public void streamTaskParsesTheStandInStatusPage() throws Exception {
        StandInServer.start();
        MetadataFetchTask task = new MetadataFetchTask(streamListener);
        task.execute(StandInServer.BASE + "/live");
        finish(task);
        TrackInfo2 info = (TrackInfo2) got.get(0);
        // 32 and BITRATE are the max-listeners and bitrate values that StandInServer's status page
        // always reports.
        assertEquals(Arrays.asList(1, 32, StandInServer.BITRATE),
                Arrays.asList(info.online, info.maxListeners, info.bitrate));
    }

    @Test
    public void streamTaskReportsTheStreamUrlAndACodeThenANullResult() throws Exception {
        // Held in an array so the handler lambda sees later changes; null makes the handler answer
        // 404.
        final String[] page = {"<html><body>Not a status page</body></html>"};
        // Port 0 takes any free loopback port, so this server never clashes with StandInServer's
        // fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (page[0] == null ? "Not found" : page[0]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/live";
        MetadataFetchTask task = new MetadataFetchTask(streamListener);
        task.execute(stream);
        finish(task);
        page[0] = null;
        task = new MetadataFetchTask(streamListener);
        task.execute(stream);
        finish(task);
        // With the server stopped, the third fetch cannot connect.
        server.stop(0);
        task = new MetadataFetchTask(streamListener);
        task.execute(stream);
        finish(task);
        // -1: not a status page; -3: no status page; -2: the server is down
        assertEquals(Arrays.asList(stream + " -1", null, stream + " -3", null, stream + " -2", null), got);
    }
}
