/*
 * Forwards a metadata fetch result for one AudioItem to Audio271967.showTrackInfo. An error only
 * stores its status text in lastBadHtml, and only for codes -3 and -1.
 */
package com.mivorio.dev662530.app754365;

final class AudioItemLoadListener implements MetadataFetchTask.ResultListener {

	final AudioItem item;
	final Audio271967 outer;
	
	AudioItemLoadListener( final Audio271967 outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String status, int statusCode) {
		// keep the message reported with these status codes
		switch (statusCode) {
		case -3:
		case -1:
			outer.lastBadHtml = status;
			break;
		}		
	}
}
