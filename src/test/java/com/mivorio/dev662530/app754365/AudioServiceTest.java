/*
 * Drives AudioService directly, without any screen, over the audio271691 playlist. Intents go
 * through onStartCommand, and the main looper is idled or advanced by fixed times so tracks
 * finish. ShadowMediaPlayer gives every source the same length, so finishTrack moves past exactly
 * one track. Outcomes are read from the service's state, the playlist's current index and the
 * broadcasts recorded on the application, each of which must carry the default category.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /** Every track lasts 5 s and prepares at once. */
    static final int TRACK_MS = 5000;

    private AudioService service;
    private Playlist playlist;

    /**
     * StandInServer is started once for the whole class, before any service is built.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void bindService() {
        // The provider answers for every data source, so every track, the stream included, reports
        // TRACK_MS as its duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // As the screens get it: bound with the START action, through the ServiceBinder.
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(AudioService.ACTION_START));
        // The service is taken back out of the binder's serviceRef, as a bound screen would reach
        // it.
        service = (AudioService) binder.serviceRef.get();
        playlist = PlaylistTest.audio271691();
        service.setPlaylist(playlist);
    }

    private void start(String action, int trackIndex) {
        // Flags 0 and start id 1. Idling the main looper then runs everything the command posted
        // before the test checks state.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end (and the next one start). */
    private void finishTrack() {
        // TRACK_MS plus 500 is 5500 ms: past the end of one 5000 ms track but short of the next
        // one ending, so each call advances exactly one track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 500));
    }

    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                // With a null extra the action itself is recorded, so the list's size counts how
                // often the action was sent.
                values.add(extra != null ? intent.getStringExtra(extra) : action);
            }
        }
        return values;
    }

    @Test
    public void playsThePlaylistAdvancesAndBroadcastsItsState() {
        start(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Morning Tune", service.getNowPlayingText());
        assertEquals(TRACK_MS, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Evening Tune", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // -1 is passed as the track index for commands that do not pick a track.
        start(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        start(service.getNextAction(), -1);
        assertEquals("Stand-in Radio", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        start(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());

        // Three tracks each begin with Preparing then Playing (the start, the automatic advance
        // and the next), with Paused before the third and Stopped last: eight states in this
        // order.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Paused", "Preparing", "Playing", "Stopped"),
                sent(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        assertEquals(Arrays.asList("Morning Tune", "Evening Tune", "Stand-in Radio"),
                sent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        // One track change each for the start, the automatic advance and the next command.
        assertEquals(3, sent(AudioService.BROADCAST_TRACK_CHANGED, null).size());
        // Position updates repeat during playback, so only a lower bound is checked.
        assertTrue(sent(AudioService.BROADCAST_POSITION_CHANGED, null).size() > 3);
    }

    @Test
    public void honoursRepeat() {
        // With ONE_TRACK set, index 1 must start again when it ends.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        start(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS must wrap from the last index back to 0.
        start(service.getPlayAction(), playlist.size() - 1);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF set, finishing the last track must stop the service and reset the current index
        // to -1.
        start(service.getPlayAction(), playlist.size() - 1);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void honoursShufflePlayingEachTrackOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // The shuffle starts from current index 3. Playing on from 3 must visit every index once,
        // because add fails on a repeat, and the equal sizes below show none was skipped.
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        // In order it would stop after the last three tracks.
        start(service.getPlayAction(), 3);
        while (service.isPlaying()) {
            assertTrue(played.add(playlist.getCurrentIndex()));
            finishTrack();
        }
        assertEquals(playlist.size(), played.size());
    }
}
