/*
 * Turns a track info lookup for one audio item into dialog 2 on the owner. Both branches set all
 * six fields. They differ only in taking artist, album and year from the result or blanking them,
 * while title and description always come from the item.
 */
package com.mivorio.dev662530.app754365;

final class Audio271984_TrackInfoListener implements TrackInfoListener {
	final Audio271984 owner;
	final AudioItem item;
	Audio271984_TrackInfoListener(Audio271984 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		// hideRefreshAction runs before any field is set, in both the null and non-null cases.
		owner.hideRefreshAction();
		if (track != null) {
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
		} else {
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
		}
		// All fields must be set before the views are bound and the dialog is shown.
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
