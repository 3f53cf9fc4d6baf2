/*
 * Robolectric tests for SetRingtoneService. setAsSound sends the intent the screens would send and
 * runs the service's work on the test thread. The tests then check the answer broadcast and what
 * RingtoneManager now reports as the default sound. A bundled asset track becomes each kind of
 * default sound with its bytes unchanged. A DOWNLOAD track that was never downloaded gives an
 * ERROR broadcast and leaves the alarm unset.
 */
package com.mivorio.dev662530.app754365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the screens send, run as Android would; returns the answer broadcast. */
    private Intent setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio271691/playlist_754365_662530_271691")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // create() runs onCreate, and calling onHandleIntent directly does the work synchronously,
        // so every broadcast has been sent by the time it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts pile up across the calls in a test, so the last one is this call's answer.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setsABundledTrackAsEachKindOfSound() throws IOException {
        AudioItem item = new AudioItem("morning_tune.ogg", "Morning tune", "", AudioItem.TrackType.ASSET);
        byte[] track = ByteStreams.toByteArray(app.getAssets().open("Audio271691/playlist_754365_662530_271691/morning_tune.ogg"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, setAsSound(item, types[i]).getAction());
            // The stored sound must match the asset byte for byte when read back through the
            // content URI set as the default for this type.
            assertArrayEquals(track, ByteStreams.toByteArray(app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]))));
        }
    }

    @Test
    public void reportsAnErrorForATrackNotDownloaded() {
        AudioItem item = new AudioItem(StandInServer.BASE + "/media/episode2.ogg", "Episode 2", "", AudioItem.TrackType.DOWNLOAD);
        Intent answer = setAsSound(item, RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, answer.getAction());
        assertNotNull(answer.getStringExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE"));
        // The failed call must not have set an alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
