/*
 * Completes an Audio271954 track info lookup for one AudioItem. It closes dialog 3, finishes
 * loading, copies the item's title and description plus any TrackInfo artist, album and year into
 * the activity, sets up the caption and opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class Audio271954_TrackInfoListener
implements TrackInfoListener {
    final Audio271954
    activity;
    final AudioItem
    item;
    Audio271954_TrackInfoListener(Audio271954 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.finishLoadingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are cleared, so values from a previous track
        // are not shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches, because nothing on this path fills it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setupTrackInfoCaption();
        // All fields and this flag are set before showDialog(2), so the dialog reads current
        // values.
        this.activity.showingTrackInfo = true;
        // The image view is hidden only after the caption is set up, whereas the basic runnable
        // hides it before any field is assigned.
        this.activity.hideImageView();
        this.activity.showDialog(2);
    }
}
