/*
 * Handles requests one at a time on the IntentService worker thread. It opens the track's source,
 * copies it into a new media-store entry in the folder for the type, and then makes that entry the
 * system default for the type. On Android Q and later the media store creates the entry from a
 * relative path and hands back a stream to write. Older versions write the file directly and
 * register its absolute path. The answer is broadcast after the try block, and its action becomes
 * ERROR when an IOException or SecurityException occurs.
 */
package com.mivorio.dev662530.app754365;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track (extra AUDIO_ITEM) as the ringtone, notification sound or alarm (extra
 * RINGTONE_TYPE, a RingtoneManager type). The track is a file bundled in the playlist's assets
 * folder (extra AUDIO_FOLDER) or the downloaded copy of a URL in the audio cache; it is copied to
 * the external storage's folder for that type, added to the media store and made the default
 * through RingtoneManager. Answers with RINGTONE_SET, or ERROR with extra.ERROR_MESSAGE. The
 * screens check first for live streams, external storage and the write-settings permission.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev662530.app754365.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing RINGTONE_TYPE falls back to the ringtone type, which also selects the
        // ringtones folder below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer = new Intent(RINGTONE_SET);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Asset items hold their asset-relative name in uri. Other items are read from the
            // local path that AudioCacheMap.getTempPath gives for the URL.
            String path = item.isAsset() ? item.uri : new AudioCacheMap().getTempPath(item.uri);
            InputStream in = item.isAsset()
                    ? getAssets().open(intent.getStringExtra(AUDIO_FOLDER) + "/" + path) : new FileInputStream(path);
            // The copy keeps the source's file name, e.g. "album/song.mp3" becomes "song.mp3" in
            // the target folder.
            String name = new File(path).getName();
            // Any type other than alarm or notification goes to the ringtones folder, including
            // unrecognised values.
            String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three RingtoneManager types exactly one flag is true. For any other type all
            // three are false, even though the file lands in the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store makes the file in the folder and hands it out to be written
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                // The public folder may not exist yet. The mkdirs result is ignored, and a failure
                // surfaces as an IOException when the FileOutputStream opens.
                copy.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                // Removes any earlier media-store row for the same path, so the insert below does
                // not leave two rows for one file.
                getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()),
                        MediaStore.MediaColumns.DATA + "=?", new String[]{copy.getAbsolutePath()});
                out = new FileOutputStream(copy);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            }
            // The media entry already exists at this point. copy closes both streams whether or
            // not it finishes.
            copy(in, out);
            // The default is changed only after the whole file has been written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            answer.setAction(ERROR);
            answer.putExtra("com.mivorio.dev662530.app754365.extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(answer);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. The finally block closes both streams
     * whether or not the copy completed.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // A read may fill only part of the buffer, so only its first n bytes are written.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
