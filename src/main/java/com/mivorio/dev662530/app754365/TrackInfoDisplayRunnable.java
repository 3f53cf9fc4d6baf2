package com.mivorio.dev662530.app754365;

/**
 * Shows the track information dialog with only the item's title and
 * description.
 */
final class TrackInfoDisplayRunnable implements Runnable {
	
	/**
	 * The activity that shows the track information.
	 */
	final Audio271692 audio;
	
	/**
	 * The item whose title and description are shown.
	 */
	final AudioItem item;
	
	/**
	 * Constructor for the Runnable that shows the track information.
	 * @param audio2 the activity that shows the track information.
	 * @param item2 the item whose title and description are shown.
	 */
	TrackInfoDisplayRunnable(Audio271692 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio271692.resetTrackInfoState(audio);
		// Refreshed right after the reset, before the fields below are filled and before
		// showingTrackInfo is set.
		Audio271692.refreshTrackInfoDisplay(audio);

		// Set up the local cache.
		audio.trackInfoTitle = item.title;
		// Blank because this path has no fetched info; only the item supplies text.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Show what we have so far.
		Audio271692.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
