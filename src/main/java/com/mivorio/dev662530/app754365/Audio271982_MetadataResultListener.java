/*
 * Callback for a metadata fetch tied to one audio item. A successful TrackInfo2 result goes with
 * that item to the activity's showTrackInfo, and errors can only update lastHtml.
 */
package com.mivorio.dev662530.app754365;

final class Audio271982_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	
	Audio271982_MetadataResultListener(Audio271982 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -1 and -3 keep the returned text in lastHtml; every other code is ignored.
		switch(responseCode) {
		default:
			break;
		case -1:
		case -3:
			activity.lastHtml = html;
			break;
		}
	}
	final Audio271982 activity;
}
