/*
 * Fallback that shows track info for an item using only its title and description. It removes
 * dialog 3, hides the refresh action and refreshes the adapter, then clears the other fields,
 * updates the track views and opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class Audio271693_BasicTrackInfoRunnable implements Runnable {
    final Audio271693 audio;
    final AudioItem audioItem;

    Audio271693_BasicTrackInfoRunnable(Audio271693 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.refreshAdapter();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.updateTrackViews();
        // The flag is set before showDialog(2), so it is already true when the dialog is
        // requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
