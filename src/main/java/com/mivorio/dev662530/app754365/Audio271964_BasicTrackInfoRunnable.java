/*
 * Swaps dialog 3 for dialog 2 on Audio271964 using only the captured item's title and description,
 * with the other fields blank. Here prepareTrackInfoDialog runs before the fields are filled.
 */
package com.mivorio.dev662530.app754365;

final class Audio271964_BasicTrackInfoRunnable implements Runnable {
	final Audio271964 activity;
	final AudioItem item;
	
	Audio271964_BasicTrackInfoRunnable(Audio271964 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();  
		activity.showingTrackInfo = true;
		activity.showDialog(2);  
	}
}
