package com.mivorio.dev662530.app754365;

final class Audio271694_MetadataResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio271694 outer;

	Audio271694_MetadataResultListener(Audio271694 param, AudioItem audioItem)
	{
		outer = param;
		item = audioItem;
	}

	@Override
	public void onResult(TrackInfo2 trackinfo2)
	{
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the string as lastBadHtml. All other codes are ignored.
		switch (i) {
			default:
				return;
			case -3:
			case -1:
				outer.lastBadHtml = s;
		}
	}

	final AudioItem item;
}
