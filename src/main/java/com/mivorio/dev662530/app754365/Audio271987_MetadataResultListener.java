/*
 * Callback for a metadata fetch on one audio item. Success forwards the item and its TrackInfo2 to
 * the activity's showTrackInfo, and failures only ever touch lastBadHtml.
 */
package com.mivorio.dev662530.app754365;

final class Audio271987_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio271987 audio;
	final AudioItem item;

	Audio271987_MetadataResultListener(Audio271987 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Codes -3 and -1 both keep the returned HTML on the activity, and any other code is
		// ignored.
		switch (errorCode) {
		case -3:
			audio.lastBadHtml = html;
			break;

		case -1:
			audio.lastBadHtml = html;
			break;
			
		default:
			break;
		}
	}
}
