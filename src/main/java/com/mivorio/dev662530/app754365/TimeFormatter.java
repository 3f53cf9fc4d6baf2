/*
 * Formats with Locale.US so the digits stay ASCII in every locale.
 */
package com.mivorio.dev662530.app754365;

import java.util.Locale;

/**
 * Formats a playback time for the screens' time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int millis) {
        // Negative input counts as zero and any remainder below a second is dropped. For example,
        // 3725999 ms gives 3725 s, shown as "1:02:05", and 3599999 ms gives "59:59".
        int seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
