/*
 * Receives the details fetched for one AudioItem and shows them. It copies the item's title and
 * description and the fetched artist, album and year into the activity's track info fields, then
 * refreshes the views from those fields. It then marks the info as showing, prepares dialog 2 and
 * opens it. The item is fixed at construction, so the title shown is always that of the track the
 * fetch was made for.
 */
package com.mivorio.dev662530.app754365;

final class Audio271988_TrackInfoListener implements TrackInfoListener {
    final Audio271988 activity;
    final AudioItem  item;
    
    Audio271988_TrackInfoListener(Audio271988 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before opening dialog 2, so the two are not shown together.
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.trackInfoTitle = item.title;
        // When metadata is null the dialog still opens, with artist, album and year blanked so
        // values from an earlier track do not linger.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a track, whatever the fetched details hold.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The track info fields must all be set before the views are refreshed from them.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Preparing comes before showDialog so that dialog 2 opens with the values just set.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
