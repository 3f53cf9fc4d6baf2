package com.mivorio.dev662530.app754365;

final class TrackInfoLoadListener
    implements TrackInfoCallback {
	
    final AudioItem item;
    final Audio271974 audio;

    TrackInfoLoadListener(Audio271974 app, AudioItem item1) {
        audio = app;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo2) {
        // Dialog 3 is removed before dialog 2 is shown with the updated fields.
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        if (trackinfo2 != null) {
        	audio.trackInfoArtist = trackinfo2.artist;
        	audio.trackInfoAlbum = trackinfo2.album;
        	audio.trackInfoYear = trackinfo2.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields must be filled before updateTrackInfo and showDialog read them.
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.stopTrackInfoUpdates();
        audio.showDialog(2);
    }
}
