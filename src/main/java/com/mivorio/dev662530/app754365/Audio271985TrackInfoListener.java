/*
 * Receives track info for one item, fills the owner's track-info fields from it and reopens dialog
 * 2 to show them.
 */
package com.mivorio.dev662530.app754365;

final class Audio271985TrackInfoListener implements TrackInfoListener {
	final Audio271985 owner;
	final AudioItem item;

	Audio271985TrackInfoListener(Audio271985 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshIndicator();
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year as empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Removing dialog 2 first makes the activity build it again from the new fields.
		owner.removeDialog(2);
		owner.showDialog(2);
	}
}
