/*
 * Swaps the waiting dialog for the track info dialog on Audio271965, showing only the captured
 * item's title and description.
 */
package com.mivorio.dev662530.app754365;

final class Audio271965_BasicTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	
	final Audio271965 activity;
	
	Audio271965_BasicTrackInfoRunnable(final Audio271965 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the item's title and description with blank artist, album and year. This is the
		// same view the track info listener gives for a null result.
		activity.removeDialog(Audio271965.DIALOG_WAITING);
		// Both resets run before the fields are written; the track info listener calls
		// resetTrackInfoState only after filling them.
		activity.clearTrackInfo();
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio271965.DIALOG_TRACK_INFO);
	}
}
