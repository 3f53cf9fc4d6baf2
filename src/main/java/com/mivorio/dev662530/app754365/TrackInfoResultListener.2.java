package com.mivorio.dev662530.app754365;

/**
 * Fills the track info fields of the activity from the retrieved track info
 * and shows the track info dialog.
 */
final class TrackInfoResultListener implements TrackInfoListener {
	final Audio271980 audio;
	final AudioItem item;
	
	TrackInfoResultListener(Audio271980 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio271980.access$5100(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and genre left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoGenre = trackInfo.genre;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoLocation = item.location;
		Audio271980.access$4900(audio);
		// trackInfoReady is set only after every field is filled and before the dialog is shown.
		audio.trackInfoReady = true;
		Audio271980.access$5300(audio);
		audio.showDialog(2);
	}
}
