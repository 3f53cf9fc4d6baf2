/*
 * Reads the bundled properties file once, when the class is first used, and answers two yes-or-no
 * questions from it.
 */
package com.mivorio.dev662530.app754365;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The audio cache settings that ship with the app, in cache_settings.properties beside this class. */
public final class CacheSettings {

    private static final Properties settings = new Properties();

    static {
        // A read failure becomes IllegalStateException, so the class fails to initialise and every
        // later use of it throws.
        try {
            InputStream in = CacheSettings.class.getResourceAsStream("cache_settings.properties");
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private CacheSettings() {
    }

    /** Whether a downloaded track stays cached while its file is there. */
    public static boolean isCachingEnabled() {
        // A missing key, or any value other than true in any letter case, gives false.
        return Boolean.parseBoolean(settings.getProperty("keep_cached"));
    }

    /** Whether downloads left queued start again by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return Boolean.parseBoolean(settings.getProperty("auto_download"));
    }
}
