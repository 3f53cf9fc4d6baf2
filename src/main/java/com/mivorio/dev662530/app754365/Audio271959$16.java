package com.mivorio.dev662530.app754365;

final class Audio271959$16 implements TrackInfoFetcher.ResultListener
{
	final Audio271959 activity;
	final AudioItem item;

	Audio271959$16(Audio271959 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		Audio271959.access$3100(this.activity, this.item, trackInfo);
	}

	@Override
	public final void onHtmlResponse(String htmlText, int responseCode)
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
