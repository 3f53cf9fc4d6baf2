package com.mivorio.dev662530.app754365;

final class Audio271954_BasicTrackInfoRunnable
implements Runnable {
    final /* synthetic */ Audio271954
    this$0;
    final /* synthetic */ AudioItem
    val$a;
    Audio271954_BasicTrackInfoRunnable(Audio271954 audio271954, AudioItem audioItem) {
        this.this$0 = audio271954;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.finishLoadingTrackInfo();
        this.this$0.hideImageView();
        // Only title and description from the item are available here. The other fields are
        // cleared so a previous track's values don't appear.
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.setupTrackInfoCaption();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
