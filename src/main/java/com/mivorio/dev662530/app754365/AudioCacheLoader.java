/*
 * Loads the saved audio cache map on the service's worker thread and reports back by broadcast.
 * The result starts as LOADED with the filename echoed, so a receiver can tell which file it is
 * about. Only a read failure switches the action to ERROR, and then no map extra is attached.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from its file (extra FILENAME, in the app's files folder) and answers
 * with LOADED and the map (extra AUDIO_CACHE), or ERROR. A file not saved yet loads as an empty
 * map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent("com.mivorio.dev662530.app754365.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try {
            AudioCacheMap map = new AudioCacheMap();
            // getFileStreamPath resolves the name inside the app's private files folder, which is
            // where AudioCacheSaver writes it with openFileOutput.
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            }
            result.putExtra("com.mivorio.dev662530.app754365.extra.AUDIO_CACHE", map);
        } catch (IOException | IllegalArgumentException e) {
            result.setAction("com.mivorio.dev662530.app754365.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
