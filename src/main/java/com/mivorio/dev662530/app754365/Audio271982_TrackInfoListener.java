/*
 * Receives the result of a track info lookup for one audio item and shows it in dialog 2 on the
 * activity. Title and description always come from the item, artist, album and year from the
 * result when present, and shoutcast is always blank.
 */
package com.mivorio.dev662530.app754365;

final class Audio271982_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	
	Audio271982_TrackInfoListener(Audio271982 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 and fills every track field before showDialog(2).
		activity.removeDialog(3);
		activity.finishTrackInfoTask();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// A null result still shows the dialog, with artist, album and year blanked so values
			// from an earlier track do not remain.
			activity.trackInfoYear = activity.trackInfoAlbum = activity.trackInfoArtist = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// Unlike the basic fallback, the dialog is prepared here only after the fields and scroll
		// are set.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	final Audio271982 activity;
}
