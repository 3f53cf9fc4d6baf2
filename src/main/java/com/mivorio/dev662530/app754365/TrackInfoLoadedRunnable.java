/*
 * When run, closes dialog 3, hides the refresh spinner and refreshes the track view on the
 * activity, then fills the activity's track-info fields from the item and shows dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoLoadedRunnable implements Runnable {
    final Audio271989 activity;
    final AudioItem item;

    TrackInfoLoadedRunnable(Audio271989 audio271989, AudioItem audioItem) {
        activity = audio271989;
        item = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.refreshTrackInfoView();

        activity.trackInfoTitle = item.title;
        // Only the title and description come from the item. Artist, album, year and shoutcast are
        // set to empty strings, which replaces any values from an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
