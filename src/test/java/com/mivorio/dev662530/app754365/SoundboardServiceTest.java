/*
 * Robolectric test that drives SoundboardService through the intents its callers send. start()
 * hands one intent to onStartCommand, lets the main looper run, and reads back the latest state
 * broadcast. The test also checks the foreground notification, the current track and the
 * now-playing text. Playback runs on Robolectric's ShadowMediaPlayer, and the playlist is
 * PlaylistTest's, whose feed needs StandInServer started first.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Action prefix: each intent's action is this string plus a name such as PLAY or STOP.
     */
    private static final String ACTION = "com.mivorio.dev662530.app754365.soundboard.action.";

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Starts the service with the action and reports the state it last broadcast. */
    private static String start(SoundboardService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Runs the work the service posted to the main thread, so its broadcasts go out before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        String state = null;
        // All of a test's broadcasts are kept, so the loop ends on the last state seen. If a call
        // sends none, the previous state, or null, is returned.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(sent.getAction())) {
                state = sent.getStringExtra(AudioService.EXTRA_STATE);
            }
        }
        return state;
    }

    @Test
    public void playsPausesAndStopsOnItsIntents() {
        // ShadowMediaPlayer needs info for each data source before it can prepare; this gives
        // every source the same duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AudioServiceTest.TRACK_MS, 0));
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        service.setPlaylist(PlaylistTest.audio271691());

        // A bundled track.
        assertEquals("Playing", start(service, new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0)));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Tune (playing)", shadowOf(notification).getContentText());
        assertEquals("Paused", start(service, new Intent(ACTION + "PAUSE")));
        assertEquals("Playing", start(service, new Intent(ACTION + "PLAY_IF_PAUSED")));
        assertEquals("Paused", start(service, new Intent(ACTION + "PAUSE_IF_PLAYING")));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        start(service, new Intent(ACTION + "SKIP"));
        assertEquals("Evening Tune", service.getCurrentItem().title);
        assertEquals("Stopped", start(service, new Intent(ACTION + "STOP")));
        // The URL action carries the address as intent data, and the now-playing text is then
        // expected to be the URL's file name.
        assertEquals("Playing", start(service, new Intent(ACTION + "URL", Uri.parse(StandInServer.BASE + "/media/episode2.ogg"))));
        assertEquals("episode2.ogg", service.getNowPlayingText());
    }
}
