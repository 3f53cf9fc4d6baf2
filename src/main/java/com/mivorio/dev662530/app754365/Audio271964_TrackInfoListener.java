/*
 * Fills Audio271964's track info fields from a tag lookup for one captured item, then shows dialog
 * 2. Title and description always come from the item; artist, album and year come from the result.
 */
package com.mivorio.dev662530.app754365;

final class Audio271964_TrackInfoListener implements TrackInfoListener {
	final Audio271964 activity;
	final AudioItem item;

	Audio271964_TrackInfoListener(Audio271964 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
		  
	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
	 * empty. The shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		// The reset runs before any field is written, the same order the basic runnable uses.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();  
		activity.showingTrackInfo = true;
		// Prepared only after every field is filled and the text is updated.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);  
	}
}
