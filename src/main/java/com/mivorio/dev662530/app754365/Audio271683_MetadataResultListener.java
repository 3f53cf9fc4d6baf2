package com.mivorio.dev662530.app754365;

/**
 * Forwards metadata results for one item to the owning screen.
 */
final class Audio271683_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Audio271683 this$0;
	
	Audio271683_MetadataResultListener(final Audio271683 audio271683, final AudioItem item2) {
		this$0 = audio271683;
		item = item2;
	}
	
	@Override
	public final void onResult(final TrackInfo2 result) {
		this$0.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String message, final int result) {
		// Only codes -3 and -1 keep the message, in lastBadHtml. Every other error is dropped.
		switch (result) {
		case -3:
		case -1:
			this$0.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
