package com.mivorio.dev662530.app754365;

/**
 * Shows the track info dialog with only the data known from the audio item.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio271980 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio271980 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio271980.access$5100(audio);
		Audio271980.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// Artist, album, genre and comment are always blank here. Only the title and location come
		// from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		audio.trackInfoLocation = item.location;
		Audio271980.access$4900(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
