/*
 * Saves the audio cache map on the service's worker thread. The map arrives parceled in the intent
 * and is written with AudioCacheMap.write through a buffered stream that is closed even on
 * failure. The result broadcast echoes the filename.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map (extra AUDIO_CACHE) to its file (extra FILENAME, in the app's files
 * folder) and answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev662530.app754365.extra.AUDIO_CACHE");
        Intent result = new Intent("com.mivorio.dev662530.app754365.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try {
            // MODE_PRIVATE replaces any earlier file, so each save holds the whole map.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The result is still broadcast, with its action switched to ERROR.
            result.setAction("com.mivorio.dev662530.app754365.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
