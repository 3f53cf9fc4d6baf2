/*
 * Fallback task that closes dialog 3, hides the refresh action and opens dialog 2 with just the
 * item's title and description.
 */
package com.mivorio.dev662530.app754365;

final class Audio271984_BasicTrackInfoRunnable implements Runnable {
	final Audio271984 owner;
	final AudioItem item;
	Audio271984_BasicTrackInfoRunnable(Audio271984 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fallback shows only the item's own title and description. It blanks the other
		// fields so values from an earlier track do not remain.
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// bindTrackInfoViews runs only after all six fields are assigned.
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
