/*
 * Fallback task bound to an Audio271988 activity and one audio item. When run, it closes dialog 3,
 * hides the refresh spinner and opens the track info dialog.
 */
package com.mivorio.dev662530.app754365;

final class Audio271988_BasicTrackInfoRunnable implements Runnable {
    final Audio271988 activity;
    final AudioItem  item;
    
    Audio271988_BasicTrackInfoRunnable(Audio271988 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the same track info dialog with only the item's title and description. Every other
        // field is blanked so nothing carries over from an earlier track.
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // updateTrackInfoViews runs after all six fields are assigned and before showingTrackInfo
        // is set and the dialog opens.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
