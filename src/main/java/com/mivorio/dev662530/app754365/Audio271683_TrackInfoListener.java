/*
 * Turns a TrackInfoListener callback for one item into the track info fields of an Audio271683
 * screen, then refreshes its views and opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class Audio271683_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio271683 activity;
	
	Audio271683_TrackInfoListener(final Audio271683 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.hideRefreshIcon();
		// Title and description always come from the item. The other fields are blanked when no
		// track info arrived.
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Runs after every field has been assigned, so it reads the new set rather than a mix with
		// the previous track's values.
		activity.refreshTrackInfoViews();
		// Set before updateTrackInfoDialog so that call sees the dialog as showing.
		activity.showingTrackInfo = true;
		activity.updateTrackInfoDialog();
		activity.showDialog(2);
	}
}
