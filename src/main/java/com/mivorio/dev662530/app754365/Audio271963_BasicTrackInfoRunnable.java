/*
 * Runnable that swaps dialog 3 for dialog 2 on Audio271963, filling the track info fields from the
 * captured item alone: its title and description, with artist, album, year and shoutcast blank.
 */
package com.mivorio.dev662530.app754365;

final class Audio271963_BasicTrackInfoRunnable implements Runnable {
	final Audio271963 audio;
	final AudioItem item;
	
	Audio271963_BasicTrackInfoRunnable(Audio271963 app, AudioItem item) {
		this.audio = app;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that uses only the item's own title and description. The player state is saved
		// before showingTrackInfo is set.
		audio.removeDialog(3);
		audio.dismissTrackInfoDialog();
		audio.savePlayerState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtists = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// saveTrackInfo runs only after all six fields are assigned.
		audio.saveTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
