/*
 * Runs on the activity when only basic info can be shown. It closes dialog 3, cancels the pending
 * track info request, and then fills dialog 2 from the item alone.
 */
package com.mivorio.dev662530.app754365;

/**
 * Fallback that opens dialog 2 with only the item's title and description; the other fields are
 * left blank.
 */
final class Audio271983_BasicTrackInfoRunnable implements Runnable {
    final Audio271983 activity;
    final AudioItem item;

    Audio271983_BasicTrackInfoRunnable(Audio271983 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        // Here the dialog is prepared before the fields are assigned, unlike the listener path
        // that receives track info.
        this.activity.prepareTrackInfoDialog();

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        // resetTrackInfoFields runs after every field is assigned and before showingTrackInfo is
        // set, the same order the listener uses.
        this.activity.resetTrackInfoFields();

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
