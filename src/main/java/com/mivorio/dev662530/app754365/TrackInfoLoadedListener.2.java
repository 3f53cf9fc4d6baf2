package com.mivorio.dev662530.app754365;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio271989 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio271989 audio271989, AudioItem audioItem) {
        activity = audio271989;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideRefreshSpinner();

        // The title and description always come from the item, whatever the lookup returned.
        activity.trackInfoTitle = item.title;

        // A null trackInfo still opens dialog 2, with artist, album and year blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoLabels();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }
}
