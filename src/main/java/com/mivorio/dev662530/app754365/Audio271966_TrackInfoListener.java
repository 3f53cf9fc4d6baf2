package com.mivorio.dev662530.app754365;

/**
 * Listener bound to one Audio271966 and the AudioItem whose info was requested.
 */
final class Audio271966_TrackInfoListener implements TrackInfoListener
{

    final Audio271966 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year, so values from a previously shown item do
        // not remain.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.expandPlaylist();
        this$0.showingTrackInfo = true;
        this$0.refreshList();
        this$0.showDialog(2);
    }

    Audio271966_TrackInfoListener(Audio271966 audio271966, AudioItem audioitem)
    {
        this$0 = audio271966;
        val$item = audioitem;
    }
}
