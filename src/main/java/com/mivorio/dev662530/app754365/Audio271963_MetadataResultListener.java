/*
 * Passes a metadata fetch's outcome for one captured item to Audio271963: a result goes to
 * setTrackInfo, and an error may record its html in lastBadHtml.
 */
package com.mivorio.dev662530.app754365;

final class Audio271963_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio271963 audio;
	final AudioItem item;
	
	Audio271963_MetadataResultListener(Audio271963 app, AudioItem item) {
		this.audio = app;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		audio.setTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int loadResult) {
		// Only load results -3 and -1 keep the html in lastBadHtml. All other results are ignored.
		switch (loadResult) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
}
