/*
 * An immutable snapshot of a stream's listener counts, bitrate and title, with one shared all-zero
 * instance.
 */
package com.mivorio.dev662530.app754365;

/**
 * The status of a live stream, as its server's status page gives it. {@link #empty()} stands for
 * no status at all; the screens compare it by identity.
 */
final class TrackInfo2 {
    /**
     * There is only one shared instance, so an identity check against empty() tells "no status"
     * apart from a real status that happens to have the same values.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream's source is on the air. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * The constructor stores whatever it is given, so callers must pass a non-null title for
     * getSongTitle to keep its promise.
     */
    private final String songTitle;

    TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The title now playing; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
