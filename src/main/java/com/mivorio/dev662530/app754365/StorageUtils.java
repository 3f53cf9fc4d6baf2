/*
 * Reports whether external storage is mounted with read and write access, which the audio cache's
 * files need before they can be written.
 */
package com.mivorio.dev662530.app754365;

import android.os.Environment;

/** The state of the external storage that the audio cache lives on. */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
