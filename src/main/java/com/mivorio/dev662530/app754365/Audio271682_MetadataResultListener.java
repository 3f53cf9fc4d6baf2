/*
 * Routes the two outcomes of a metadata fetch for one item to the Audio271682 screen. A result
 * goes to showTrackInfo together with that item, and a failure may record the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev662530.app754365;

final class Audio271682_MetadataResultListener implements MetadataFetchTask.ResultListener
{
	final Audio271682 outer;
	final AudioItem item;
	
	Audio271682_MetadataResultListener(Audio271682 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int status) {
		// Only failure statuses -3 and -1 keep the returned HTML on the activity. All other
		// failures are ignored.
		switch (status) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
