/*
 * Describes one playlist track by address, texts and type, and compares tracks by address alone.
 * TrackType maps the words of the track types array to constants. The empty item, with no address,
 * stands for no track. Parcel writing and reading use one field order so screens can keep items in
 * their instance state.
 */
package com.mivorio.dev662530.app754365;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled in the playlist's assets folder, a file at a URL, or a
 * live stream. Screens keep it in their instance state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /** The track types, as written (lower case) in R.array.Audio&lt;ID&gt;_track_types. */
    public enum TrackType {
        /** A file bundled under the playlist's assets folder. */
        ASSET,
        /** A live stream: it can't be downloaded nor set as a ringtone. */
        STREAM,
        /** A file at a URL, played from there or downloaded for offline play. */
        DOWNLOAD,
        /** A podcast feed, expanded into its episodes by PlaylistExpander. */
        FEED;

        public boolean isLive() {
            return this == STREAM;
        }

        /** The type for a word of a track types array. */
        public static TrackType fromWord(String word) {
            // Trimmed and upper-cased with a fixed locale, so " stream " gives STREAM on any
            // device language. A word matching no constant throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Its uri is null, so isSameTrack is false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** The file name under the playlist's folder for an asset, else the URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track": it is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A track at a URL, so it is shown and shared with its address. */
    public boolean isRemote() {
        return !isAsset();
    }

    /** A track at a URL; callers leave out live streams themselves. */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** Whether other is this track (same address); false for null and the empty item. */
    public boolean isSameTrack(AudioItem other) {
        // Only the address counts: two items with the same uri and different titles are the same
        // track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Whether a and b are the same track; false when either is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a gives false here, and a null b gives false in isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public String toString() {
        // Gives null for an item with no title.
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name, so it must be set before parceling.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order written. The type stays null until its name is read below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
