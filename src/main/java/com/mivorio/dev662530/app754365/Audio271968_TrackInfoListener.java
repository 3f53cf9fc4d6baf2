/*
 * Listener for a finished tag read on one AudioItem in Audio271968. onTrackInfo writes the result
 * into the owner's track-info fields and replaces progress dialog 3 with info dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class Audio271968_TrackInfoListener
        implements TrackInfoListener {
    final Audio271968 owner;
    final AudioItem item;

    /**
     * Closes dialog 3, fills the owner's track-info fields, then shows dialog 2. The title and
     * description always come from item and the Shoutcast field is always cleared. A null
     * trackInfo leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.finishLoadingTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // setupTrackInfoCaption runs only after every text field has its new value, and before
        // showingTrackInfo is raised.
        owner.setupTrackInfoCaption();
        owner.showingTrackInfo = true;
        // In this listener hideImageView comes after the fields and flag are set, just before the
        // dialog opens; the basic runnable calls it before filling any field.
        owner.hideImageView();
        owner.showDialog(2);
    }

    Audio271968_TrackInfoListener(Audio271968 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
}
