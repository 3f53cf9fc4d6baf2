package com.mivorio.dev662530.app754365;

/**
 * Shows the track information dialog once the track information is ready.
 */
final class TrackInfoReadyListener implements TrackInfoListener {

	/**
	 * The activity that shows the track information.
	 */
	final Audio271692 audio;
	
	/**
	 * The item for which the track information is being retrieved.
	 */
	final AudioItem item;
	
	/**
	 * TrackInfoReadyListener constructor.
	 * @param audio2 the activity that shows the track information.
	 * @param item2 the item for which the track information is being retrieved.
	 */
	TrackInfoReadyListener(Audio271692 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}
	
	/**
	 * Fills in the track information and shows it.
	 * @param info the retrieved track information, or null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio271692.resetTrackInfoState(audio);
		
		// Set up the local cache.
		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank rather than null.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared on this path; only the title and description come from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Show what we have so far.
		Audio271692.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		// Here the refresh runs after the fields are filled and showingTrackInfo is set, unlike
		// TrackInfoDisplayRunnable, where it runs first.
		Audio271692.refreshTrackInfoDisplay(audio);
		audio.showDialog(2);
	}
}
