/*
 * Connects a MetadataFetchTask to Audio271959 for one item. A successful fetch passes the item and
 * its TrackInfo2 to showTrackInfo. A failure shows nothing and may only store the returned HTML in
 * the activity's lastBadHtml field.
 */
package com.mivorio.dev662530.app754365;

final class Audio271959_MetadataResultListener implements MetadataFetchTask.ResultListener
{
	final Audio271959 activity;
	final AudioItem item;

	Audio271959_MetadataResultListener(Audio271959 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String htmlText, int responseCode)
	{
		// Only codes -3 and -1 store the HTML on the activity. Other codes keep the previous
		// lastBadHtml.
		switch (responseCode) {
		case -3:
		case -1:
			this.activity.lastBadHtml = htmlText;
			break;
		default:
			break;
		}
	}
}
