/*
 * Forwards a metadata fetch's outcome for one captured item to Audio271965: a result goes to
 * onTrackInfoLoaded with the item, and an error may record extraData in lastBadHtml.
 */
package com.mivorio.dev662530.app754365;

final class Audio271965_MetadataResultListener implements MetadataFetchTask.ResultListener
{
	final AudioItem item;
	
	final Audio271965 activity;
	
	Audio271965_MetadataResultListener(final Audio271965 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		activity.onTrackInfoLoaded(item, trackInfo);
	}
	
	@Override
	public final void onError(final String extraData, final int errorCode) {
		// Only codes -3 and -1 keep extraData in lastBadHtml. Every other error code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = extraData;
				break;
			default:
				break;
		}
	}
}
