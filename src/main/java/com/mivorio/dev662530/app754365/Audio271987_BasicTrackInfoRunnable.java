/*
 * Fallback that closes dialog 3, clears the previous track info and opens dialog 2 with only the
 * item's title and description.
 */
package com.mivorio.dev662530.app754365;

final class Audio271987_BasicTrackInfoRunnable implements Runnable {
	final Audio271987 audio;
	final AudioItem item;

	Audio271987_BasicTrackInfoRunnable(Audio271987 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		audio.clearTrackInfo();
		// Here refreshTrackInfoViews runs before the fields are set, while the listener calls it
		// after updateTrackInfoViews instead.
		audio.refreshTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
