/*
 * Shows the outcome of a track info lookup for one audio item in dialog 2. clearTrackInfo runs
 * before the fields are set. Title and description come from the item, and artist, album and year
 * come from the result or become empty strings when it is null.
 */
package com.mivorio.dev662530.app754365;

final class Audio271987_TrackInfoListener implements TrackInfoListener {
	final Audio271987 audio;
	final AudioItem item;

	Audio271987_TrackInfoListener(Audio271987 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed first. Dialog 2 is shown only after every field and view is updated.
		audio.removeDialog(3);
		
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoViews();
		
		audio.showDialog(2);
	}
}
