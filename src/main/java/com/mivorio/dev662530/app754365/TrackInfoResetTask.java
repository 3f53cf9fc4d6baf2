/*
 * Resets the owner's track info for one AudioItem to its title and description with artist, album,
 * year and shoutcast blanked, after removing dialog 3 and hiding the refresh indicator, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoResetTask implements Runnable {
	final Audio271961 owner;
	final AudioItem item;

	TrackInfoResetTask(Audio271961 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshIndicator();

		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
