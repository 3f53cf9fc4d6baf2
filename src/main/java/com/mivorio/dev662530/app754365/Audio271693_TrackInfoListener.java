/*
 * Fills Audio271693's track info fields when a TrackInfo lookup for one item finishes, then opens
 * dialog 2. Dialog 3 is removed and the refresh action hidden first.
 */
package com.mivorio.dev662530.app754365;

final class Audio271693_TrackInfoListener implements TrackInfoListener {
    final Audio271693 audio;
    final AudioItem audioItem;

    Audio271693_TrackInfoListener(Audio271693 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = audioItem.title;
        // A null TrackInfo blanks artist, album and year, so a previous track's values are not
        // left in place.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.updateTrackViews();
        audio.showingTrackInfo = true;
        // Unlike the basic runnable, the adapter is refreshed here after the fields and flag are
        // set, just before dialog 2 opens.
        audio.refreshAdapter();
        audio.showDialog(2);
    }
}
