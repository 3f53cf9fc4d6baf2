/*
 * Shows the track info dialog for an item from its title and description alone, blanking artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev662530.app754365;

final class Audio271985ShowInfoRunnable implements Runnable {
	final Audio271985 owner;
	final AudioItem item;

	Audio271985ShowInfoRunnable(Audio271985 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshIndicator();
		// Dialog 2 is removed so that showDialog(2) builds it again rather than reusing the
		// earlier one.
		owner.removeDialog(2);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
