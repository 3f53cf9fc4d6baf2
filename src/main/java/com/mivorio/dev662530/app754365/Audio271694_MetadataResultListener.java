/*
 * Forwards a MetadataFetchTask outcome for one AudioItem to Audio271694. Results go to
 * showTrackInfo together with the item bound here.
 */
package com.mivorio.dev662530.app754365;

final class Audio271694_MetadataResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio271694 outer;

	Audio271694_MetadataResultListener(Audio271694 outer, AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public void onResult(TrackInfo2 trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String url, int responseCode)
	{
		// Only codes -3 and -1 keep the string as lastBadHtml. All other codes are ignored.
		switch (responseCode) {
			default:
				return;
			case -3:
			case -1:
				// The error string, named url here, is what gets stored, and a later matching
				// error overwrites it.
				outer.lastBadHtml = url;
		}
	}

	final AudioItem item;
}
