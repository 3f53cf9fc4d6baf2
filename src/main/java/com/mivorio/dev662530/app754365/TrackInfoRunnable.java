/*
 * Shows track info for an item without fetched metadata: it removes dialog 3, hides the image, and
 * fills title and description from the item. It clears artist, album, year and shoutcast, then
 * sets up the caption and opens dialog 2. The result matches TrackInfoListenerImpl given null
 * info.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoRunnable implements Runnable {
    final Audio271691 owner;

    final AudioItem item;

    TrackInfoRunnable(Audio271691 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishLoadingTrackInfo();
        owner.hideImageView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setupTrackInfoCaption();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
