package com.mivorio.dev662530.app754365;

final class Audio271988_TrackInfoListener implements TrackInfoListener {
    final Audio271988 this$0;
    final AudioItem  val$item;
    
    Audio271988_TrackInfoListener(Audio271988 audio271988, AudioItem audioItem) {
        this$0 = audio271988;
        val$item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before opening dialog 2, so the two are not shown together.
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        // When metadata is null the dialog still opens, with artist, album and year blanked so
        // values from an earlier track do not linger.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The track info fields must all be set before the views are refreshed from them.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
