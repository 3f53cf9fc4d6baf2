/*
 * Fills the activity's track info from the item alone, with its title and description set and
 * artist, album, year and shoutcast cleared, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class ItemInfoFallbackTask implements Runnable {

    final Audio271969 activity;
    final AudioItem item;

    ItemInfoFallbackTask(Audio271969 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.refreshTrackInfoPanel();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // The labels are updated only after every field is assigned, and showingTrackInfo is set
        // before the dialog is shown.
        activity.updateTrackInfoLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
