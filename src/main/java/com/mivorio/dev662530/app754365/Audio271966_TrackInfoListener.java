/*
 * Handles a finished tag read for one AudioItem. It closes dialog 3, hides the refresh action and
 * fills the activity's track-info fields from the item and the TrackInfo. It then expands the
 * playlist, marks track info as showing, refreshes the list and opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

/**
 * Listener bound to one Audio271966 and the AudioItem whose info was requested.
 */
final class Audio271966_TrackInfoListener implements TrackInfoListener
{

    final Audio271966 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previously shown item do
        // not remain.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result.
        activity.trackInfoShoutcast = "";
        // The description always comes from the item, never from the TrackInfo, so a successful
        // read changes only artist, album and year.
        activity.trackInfoDescription = item.description;
        activity.expandPlaylist();
        activity.showingTrackInfo = true;
        // Here the list is refreshed after the fields and flag are set, while the basic runnable
        // refreshes it before writing any field.
        activity.refreshList();
        activity.showDialog(2);
    }

    Audio271966_TrackInfoListener(Audio271966 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
