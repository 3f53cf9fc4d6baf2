/*
 * Fills Audio271965's track info fields from a tag lookup for one captured item and opens
 * DIALOG_TRACK_INFO. clearTrackInfo runs first, updateTrackInfoViews after all fields are set, and
 * resetTrackInfoState only after showingTrackInfo is set, just before the dialog shows.
 */
package com.mivorio.dev662530.app754365;

final class Audio271965_TrackInfoListener implements TrackInfoListener {
	
	final AudioItem item;
	
	final Audio271965 activity;
	
	Audio271965_TrackInfoListener(final Audio271965 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The waiting dialog is removed before the track info dialog shows the filled-in fields.
		this.activity.removeDialog(Audio271965.DIALOG_WAITING);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// Without track info, artist, album and year are blank strings. Title and description
		// always come from the item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast is cleared on both branches; TrackInfo supplies only artist, album and year
		// here.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.resetTrackInfoState();
		this.activity.showDialog(Audio271965.DIALOG_TRACK_INFO);
	}
}
