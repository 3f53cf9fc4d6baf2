/*
 * Copies track info for one AudioItem into the activity: the title and description always come
 * from the item, while artist, album and year come from the info, or are empty strings when it is
 * null, and shoutcast is cleared.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoLoadedCallback implements TrackInfoListener {

    final Audio271969 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio271969 context, AudioItem item) {
        this.activity = context;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = this.item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.updateTrackInfoLabels();
        activity.showingTrackInfo = true;
        // The panel is refreshed only after the labels and the flag are set, and dialog 2 is shown
        // last.
        activity.refreshTrackInfoPanel();
        activity.showDialog(2);
    }

}
