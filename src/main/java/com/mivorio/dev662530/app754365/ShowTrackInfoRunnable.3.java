package com.mivorio.dev662530.app754365;

final class ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;

    final Audio274338 audio;

    ShowTrackInfoRunnable(Audio274338 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only title and description and empties the other fields. Unlike
        // TrackInfoLoadListener, this prepares the dialog before setting the fields.
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        }
}
