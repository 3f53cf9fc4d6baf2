/*
 * Keeps the Audio271683 screen and the item together so onResult can pass both to showTrackInfo.
 * onError uses only the screen and never the item.
 */
package com.mivorio.dev662530.app754365;

/**
 * Forwards metadata results for one item to the owning screen.
 */
final class Audio271683_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Audio271683 activity;
	
	Audio271683_MetadataResultListener(final Audio271683 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String message, final int result) {
		// Only codes -3 and -1 keep the message, in lastBadHtml. Every other error is dropped.
		switch (result) {
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
