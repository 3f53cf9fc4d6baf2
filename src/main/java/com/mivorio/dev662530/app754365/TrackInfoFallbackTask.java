/*
 * Runnable that fills the owner's track-info fields without fetched data. Title and description
 * come from the item, and artist, album, year and shoutcast become empty strings. It then
 * refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoFallbackTask implements Runnable {
	final Audio271687 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio271687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.resetPlaybackUi();
		//	Use fallbacks for the track info
		StringBuilder sb = new StringBuilder();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = sb.toString();
		owner.trackInfoAlbum = sb.toString();
		owner.trackInfoYear = sb.toString();
		owner.trackInfoShoutcast = sb.toString();
		owner.trackInfoDescription = item.description;
		// The views are refreshed from the fields just set, before the dialog opens.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
