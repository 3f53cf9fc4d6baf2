/*
 * Shows Audio271954's track info dialog for an item without fetched metadata. It removes dialog 3,
 * finishes loading and hides the image view. It then assigns the six track info fields, sets up
 * the caption, raises showingTrackInfo and calls showDialog(2).
 */
package com.mivorio.dev662530.app754365;

final class Audio271954_BasicTrackInfoRunnable
implements Runnable {
    final Audio271954
    activity;
    final AudioItem
    item;
    Audio271954_BasicTrackInfoRunnable(Audio271954 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishLoadingTrackInfo();
        this.activity.hideImageView();
        // Only title and description from the item are available here. The other fields are
        // cleared so a previous track's values don't appear.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Caption setup follows every assignment, so anything it reads holds this item's title and
        // description and the cleared fields.
        this.activity.setupTrackInfoCaption();
        // The flag is raised before showDialog(2), so it is already true when the dialog is
        // requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
