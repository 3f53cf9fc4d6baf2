/*
 * Shows track details for an AudioItem on Audio271974. It dismisses dialog 3, stops any track-info
 * task and updates, and fills in the title and description from the item with the other fields
 * blank. It then refreshes the info, marks it as showing and opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio271974 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio271974 app, AudioItem item1) {
        audio = app;
        item = item1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.stopTrackInfoUpdates();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
