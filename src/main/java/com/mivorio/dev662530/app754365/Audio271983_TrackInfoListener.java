/*
 * Completes a track info lookup for one audio item. It closes dialog 3, cancels the request,
 * copies the item's title and description plus the result's artist, album and year into the
 * activity, and then shows dialog 2. Shoutcast is always blanked here.
 */
package com.mivorio.dev662530.app754365;

/**
 * On receiving track info, closes dialog 3 and opens dialog 2 filled with this item's details.
 */
final class Audio271983_TrackInfoListener implements TrackInfoListener {
    final Audio271983 activity;
    final AudioItem item;

    Audio271983_TrackInfoListener(Audio271983 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // cancelTrackInfoRequest is called after dialog 3 is removed and before any field changes,
        // the same order as the basic fallback.
        this.activity.cancelTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        // All fields are set before the reset and prepare calls, which read them. showingTrackInfo
        // is set before showDialog.
        this.activity.resetTrackInfoFields();

        this.activity.showingTrackInfo = true;
        // Here prepareTrackInfoDialog comes after the fields are set, whereas the basic fallback
        // prepares the dialog before assigning them.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
