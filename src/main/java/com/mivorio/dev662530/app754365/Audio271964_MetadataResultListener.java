/*
 * Forwards a metadata fetch's outcome for one captured item to Audio271964: a result goes to
 * showTrackInfo, and an error may keep its html in lastBadHtml.
 */
package com.mivorio.dev662530.app754365;

final class Audio271964_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio271964 activity;
	final AudioItem item;

	Audio271964_MetadataResultListener(Audio271964 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
		  
	@Override
	public final void onResult(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		// Only errors -3 and -1 keep the returned html in lastBadHtml. Every other code is
		// ignored.
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}

	}
}
