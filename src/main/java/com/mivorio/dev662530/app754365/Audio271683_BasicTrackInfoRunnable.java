/*
 * Wraps, in a Runnable bound to one Audio271683 screen and item, the steps that remove dialog 3,
 * hide the refresh icon, fill the track fields and open dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class Audio271683_BasicTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio271683 activity;
	
	Audio271683_BasicTrackInfoRunnable(final Audio271683 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, with every other field
		// blank.
		activity.removeDialog(3);
		activity.hideRefreshIcon();
		activity.updateTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Runs after all six fields are assigned, so it sees the complete new set.
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
