/*
 * Runnable for when only the AudioItem is known. It closes dialog 3, ends the owner's loading
 * state and hides its image view. It copies title and description from the item and blanks artist,
 * album, year and shoutcast, then raises showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class Audio271968_BasicTrackInfoRunnable
        implements Runnable {
    final Audio271968 owner;
    final AudioItem item;

    /**
     * Same fields as Audio271968_TrackInfoListener with no track info, so only the title and description are set.
     * Here hideImageView runs before the fields are filled.
     */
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

    Audio271968_BasicTrackInfoRunnable(Audio271968 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
}
