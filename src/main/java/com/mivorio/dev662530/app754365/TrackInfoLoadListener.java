package com.mivorio.dev662530.app754365;

/**
 * Receives the result of fetching the metadata of an audio item.
 */
final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener {
	
	/**
	 * The activity that launched the metadata task.
	 */
	final Audio271692 audio;
	
	/**
	 * The item for which the metadata is being retrieved.
	 */
	final AudioItem item;
	
	/**
	 * TrackInfoLoadListener constructor. 
	 * 
	 * @param audio2 the activity that launched the metadata task.
	 * @param item2 the item for which the metadata is being retrieved.
	 */
	TrackInfoLoadListener(Audio271692 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}
	
	/**
	 * Shows the retrieved track information.
	 * @param info the retrieved track information.
	 */
	@Override
	public final void onResult(TrackInfo2 info) {
		// Uses the item captured when the fetch started, not whichever item the activity shows
		// when the result arrives.
		audio.showTrackInfo(item, info);
	}
	
	/**
	 * Keeps the raw HTML for the statuses -3 and -1.
	 * @param html the raw HTML received, if any.
	 * @param status the result status of the fetch.
	 */
	@Override
	public final void onError(String html, int status) {
		// Any other status leaves lastRawHtml unchanged, so it keeps the HTML from an earlier
		// failure.
		switch (status) {
		case -3:
		case -1:
			audio.lastRawHtml = html;
			break;
		default:
			break;
		}
	}
}
