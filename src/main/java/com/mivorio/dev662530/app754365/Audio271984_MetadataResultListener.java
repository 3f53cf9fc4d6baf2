/*
 * Callback for a metadata fetch on one audio item. A successful TrackInfo2 result is forwarded
 * with the item to the owner's showTrackInfo, and errors can only update lastBadHtml.
 */
package com.mivorio.dev662530.app754365;

final class Audio271984_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio271984 owner;
	final AudioItem item;
	Audio271984_MetadataResultListener(Audio271984 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the owner; other errors are
		// dropped.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
