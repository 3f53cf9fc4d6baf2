/*
 * Fills Audio271963's track info fields from a tag lookup for one captured item: title and
 * description come from the item, artist, album and year from the result. It then saves the info
 * and player state and opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class Audio271963_TrackInfoListener implements TrackInfoListener {
	final Audio271963 audio;
	final AudioItem item;
	
	Audio271963_TrackInfoListener(Audio271963 app, AudioItem item) {
		this.audio = app;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. With a null trackInfo the fields become
		// empty strings rather than null.
		audio.removeDialog(3);
		audio.dismissTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtists = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtists = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blank on both branches.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.saveTrackInfo();
		// Set before savePlayerState so the saved state records that track info is showing.
		audio.showingTrackInfo = true;
		audio.savePlayerState();
		audio.showDialog(2);
	}
	
}
