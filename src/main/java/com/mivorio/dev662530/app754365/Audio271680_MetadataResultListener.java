/*
 * Routes the two outcomes of a metadata fetch for one item to the Audio271680 screen. A result
 * opens that screen's track info dialog for the item, and a failure may record the returned HTML.
 */
package com.mivorio.dev662530.app754365;

final class Audio271680_MetadataResultListener implements MetadataFetchTask.ResultListener
{
	final Audio271680 outer;
	final AudioItem item;
	
	Audio271680_MetadataResultListener(Audio271680 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		outer.showTrackInfoDialog(item, info);
	}
	
	@Override
	public final void onError(String html, int status) {
		// Only failure statuses -3 and -1 keep the returned HTML on the activity. All other
		// failures are ignored.
		switch (status) {
			case -3:
			case -1:
				outer.lastErrorHtml = html;
				break;
			default:
				break;
		}
	}
}
