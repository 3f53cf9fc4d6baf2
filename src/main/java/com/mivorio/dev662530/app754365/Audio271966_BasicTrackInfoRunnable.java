package com.mivorio.dev662530.app754365;

/**
 * Gives the same field values as a null TrackInfo in Audio271966_TrackInfoListener, except that refreshList runs
 * before the fields change.
 */
final class Audio271966_BasicTrackInfoRunnable implements Runnable
{

    final Audio271966 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.refreshList();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.expandPlaylist();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio271966_BasicTrackInfoRunnable(Audio271966 audio271966, AudioItem audioitem)
    {
        this$0 = audio271966;
        val$item = audioitem;
    }
}
