package com.mivorio.dev662530.app754365;

final class Audio271954_TrackInfoListener
implements TrackInfoListener {
    final /* synthetic */ Audio271954
    this$0;
    final /* synthetic */ AudioItem
    val$a;
    Audio271954_TrackInfoListener(Audio271954 audio271954, AudioItem audioItem) {
        this.this$0 = audio271954;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.finishLoadingTrackInfo();
        this.this$0.trackInfoTitle = this.val$a.title;
        // With no track info, artist, album and year are cleared, so values from a previous track
        // are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.setupTrackInfoCaption();
        // All fields and this flag are set before showDialog(2), so the dialog reads current
        // values.
        this.this$0.showingTrackInfo = true;
        this.this$0.hideImageView();
        this.this$0.showDialog(2);
    }
}
