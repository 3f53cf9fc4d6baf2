package com.mivorio.dev662530.app754365;

final class Audio271988_BasicTrackInfoRunnable implements Runnable {
    final Audio271988 this$0;
    final AudioItem  val$item;
    
    Audio271988_BasicTrackInfoRunnable(Audio271988 audio271988, AudioItem audioItem) {
        this$0 = audio271988;
        val$item = audioItem;
    }
    
    @Override
    public final void run() {
        // Shows the same track info dialog with only the item's title and description. Every other
        // field is blanked so nothing carries over from an earlier track.
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
