/*
 * Checks the audio cache service under Robolectric. A download must land in the cache directory
 * and be announced. The cache map must be saved and then read back by a fresh service instance. A
 * delete intent must remove the file, failing URLs must end in the ERROR state with an error
 * broadcast, and the player must pick the cached file over the URL. Each test gets its service
 * from a new AppHost in setUp, drives it through host.runUntil (which must return true within the
 * 10000 limit), and reads results from the broadcasts recorded on the application's shadow.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.mivorio.dev662530.app754365.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The audio271691 playlist carries this URI at index 3, which the last test asserts before
     * playing that index.
     */
    static final String TRACK = StandInServer.BASE + "/media/episode1.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before the host and service are built, so any
        // code that checks the storage state during setup already sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        service = host.service(AudioCacheService.class);
    }

    /** Runs the services the app started, and the broadcasts they send, until action is sent. */
    private void runUntilBroadcast(String action) throws Exception {
        assertTrue(host.runUntil(() -> lastBroadcast(action) != null, 10000));
    }

    /**
     * Scans every broadcast recorded so far and keeps the last match, so when an action was sent
     * more than once the newest extras win; returns null when the action was never sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void downloadEndsWithTheFileInTheCacheAndTheDownloadedBroadcast() throws Exception {
        // download must report true for this URL with both flags false; the file itself only
        // arrives once the host runs until the DOWNLOADED broadcast.
        assertTrue(service.download(TRACK, false, false));
        runUntilBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

        // The cached copy's parent must be exactly the cache directory, and its bytes must equal
        // stubs/media/episode1.ogg byte for byte.
        File cached = new File(service.getFilePath(TRACK));
        assertEquals(service.getCacheDirectory(), cached.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/episode1.ogg").toPath()), Files.readAllBytes(cached.toPath()));
        assertTrue(service.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(TRACK));
        Intent downloaded = lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        // FROM_URI carries the source URL and TO_PATH the cached file's path, the same path
        // getFilePath returned.
        assertEquals(TRACK, downloaded.getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI"));
        assertEquals(cached.getPath(), downloaded.getStringExtra("com.mivorio.dev662530.app754365.extra.TO_PATH"));
    }

    @Test
    public void cacheMapSurvivesASaveAndALoad() throws Exception {
        // The map named Audio271691_cache.dat is requested and waited on before any entry changes;
        // the second service requests the same name to read back the saved copy.
        service.requestCache("Audio271691_cache.dat");
        runUntilBroadcast(AudioCacheService.BROADCAST_LOADED);
        service.setPath(TRACK, "/sdcard/track.ogg");
        service.setDownloaded(TRACK, true);
        service.setStatus(TRACK, CacheState.PAUSED);
        // The test relies on destroying the service to start the save, and waits for the saver's
        // SAVED broadcast before building a second instance.
        service.onDestroy();
        runUntilBroadcast("com.mivorio.dev662530.app754365.AudioCacheSaver.broadcast.SAVED");

        // This second service is built directly, not through the host, so the path, downloaded
        // flag and PAUSED state can only come from the saved map.
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.requestCache("Audio271691_cache.dat");
        assertTrue(host.runUntil(() -> again.isCached(TRACK), 10000));
        assertEquals(CacheState.PAUSED, again.getStatus(TRACK));
        assertEquals("/sdcard/track.ogg", again.getFilePath(TRACK));
        assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_LOADED));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        service.download(TRACK, false, false);
        runUntilBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        File cached = new File(service.getFilePath(TRACK));

        // ACTION_DELETE goes straight through onStartCommand with flags 0 and start id 1, naming
        // the entry by its URL in the FROM_URI extra.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra("com.mivorio.dev662530.app754365.extra.FROM_URI", TRACK), 0, 1);
        runUntilBroadcast(AudioCacheService.BROADCAST_DELETED);
        assertFalse(cached.exists());
        assertFalse(service.isCached(TRACK));
        assertEquals(TRACK, lastBroadcast(AudioCacheService.BROADCAST_DELETED)
                .getStringExtra("com.mivorio.dev662530.app754365.extra.FROM_URI"));
    }

    @Test
    public void failedDownloadReportsItsError() throws Exception {
        // Two URLs that must both fail: a missing media path and an HTML page. Each must end in
        // ERROR with no cached file left behind.
        for (String failing : new String[] {"/media/missing.ogg", "/page.html"}) {
            String url = StandInServer.BASE + failing;
            service.download(url, false, false);
            // The wait is on the status, not on a broadcast: on the second pass the ERROR
            // broadcast from the first URL would already satisfy a broadcast wait.
            assertTrue(host.runUntil(() -> service.getStatus(url) == CacheState.ERROR, 10000));

            // lastBroadcast returns the newest ERROR intent, so on the second pass the extras
            // checked belong to the second URL.
            Intent error = lastBroadcast(AudioCacheService.BROADCAST_ERROR);
            assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
            assertEquals(CacheState.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
            // getFilePath still answers for a URL that failed; no file may exist at that path.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void audioServicePlaysTheCachedFileInPlaceOfTheUrl() throws Exception {
        service.download(TRACK, false, false);
        runUntilBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        AudioService player = host.service(AudioService.class);
        Playlist playlist = PlaylistTest.audio271691();
        player.setPlaylist(playlist);
        assertEquals(TRACK, playlist.getItem(3).uri);

        // Index 3 holds TRACK, so playing it must use the cached file: the shadow media player's
        // data source is compared with the cache path, and isStreaming must be false.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 3), 0, 1);
        assertTrue(host.runUntil(player::isPlaying, 10000));
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(service.getFilePath(TRACK)), shadowOf(player.mediaPlayer).getDataSource());
    }
}
