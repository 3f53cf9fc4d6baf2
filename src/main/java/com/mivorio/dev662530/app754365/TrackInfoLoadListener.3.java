package com.mivorio.dev662530.app754365;

final class TrackInfoLoadListener implements TrackInfoListener {

    final AudioItem item;

    final Audio274338 audio;

    TrackInfoLoadListener(Audio274338 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 opens. The fields are set before
        // updateTrackInfoViews so the views show this item.
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        // Without info, artist, album and year are cleared to empty strings so values from an
        // earlier track do not remain.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
