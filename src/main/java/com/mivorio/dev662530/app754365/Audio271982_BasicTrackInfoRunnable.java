/*
 * Fallback task that opens dialog 2 on the activity using only the item's title and description,
 * after closing dialog 3 and calling finishTrackInfoTask.
 */
package com.mivorio.dev662530.app754365;

final class Audio271982_BasicTrackInfoRunnable implements Runnable {
	final AudioItem item;
	
	Audio271982_BasicTrackInfoRunnable(Audio271982 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Here finishTrackInfoTask and prepareTrackInfoDialog both run before any field is set,
		// while the listener path prepares the dialog only after the fields are assigned.
		activity.finishTrackInfoTask();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Fallback using only the item's title and description. Other fields are cleared so
		// nothing from an earlier track shows.
		activity.trackInfoYear = activity.trackInfoAlbum = activity.trackInfoArtist = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio271982 activity;
}
