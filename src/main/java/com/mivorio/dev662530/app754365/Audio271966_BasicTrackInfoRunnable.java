/*
 * Runnable for the case where only the AudioItem is known. It closes progress dialog 3 and hides
 * the refresh action, then refreshes the list. It copies the title and description from the item
 * and blanks artist, album, year and shoutcast. Finally it expands the playlist, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

/**
 * Gives the same field values as a null TrackInfo in Audio271966_TrackInfoListener, except that refreshList runs
 * before the fields change.
 */
final class Audio271966_BasicTrackInfoRunnable implements Runnable
{

    final Audio271966 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.refreshList();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.expandPlaylist();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio271966_BasicTrackInfoRunnable(Audio271966 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
