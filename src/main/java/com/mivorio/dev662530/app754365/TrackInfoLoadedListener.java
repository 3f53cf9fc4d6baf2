/*
 * Receives fetched track info for one AudioItem and copies it into the owner's track-info fields,
 * then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the result when it is non-null, and are empty strings otherwise.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio271687 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio271687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		//	If we have valid track info, use it.  Use fallbacks for the other ones
		StringBuilder sb = new StringBuilder();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = sb.toString();
			owner.trackInfoAlbum = sb.toString();
			owner.trackInfoYear = sb.toString();
		}
		// Shoutcast is always left empty here, even when track info arrived.
		owner.trackInfoShoutcast = sb.toString();
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// The playback UI is reset only after the views and the showingTrackInfo flag are updated,
		// just before the dialog opens.
		owner.resetPlaybackUi();
		owner.showDialog(2);
	}
}
