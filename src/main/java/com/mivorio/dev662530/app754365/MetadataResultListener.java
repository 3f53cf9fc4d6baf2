/*
 * Passes MetadataFetchTask results for one AudioItem to its Audio271687 owner through
 * fetchTrackInfo. When an error carries code -3 or -1, the failing URI is stored on the owner.
 */
package com.mivorio.dev662530.app754365;

final class MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio271687 owner;
	final AudioItem item;
	
	MetadataResultListener(Audio271687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.fetchTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onError(String uri, int error) {
		//	Remember the URI for these result codes
		switch(error) {
			case -3:
			case -1:
				owner.lastBad7Html = uri;
				break;
			default:
				break;
		}
	}
}
