package com.mivorio.dev662530.app754365;

final class Audio271965_MetadataResultListener implements MetadataFetchTask.ResultListener
{
	final AudioItem val$item;
	
	final Audio271965 this$0;
	
	Audio271965_MetadataResultListener(final Audio271965 paramAudio271965, final AudioItem paramAudioItem) {
		super();
		this$0 = paramAudio271965;
		val$item = paramAudioItem;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		this$0.onTrackInfoLoaded(val$item, trackInfo);
	}
	
	@Override
	public final void onError(final String extraData, final int errorCode) {
		// Only codes -3 and -1 keep extraData in lastBadHtml. Every other error code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this$0.lastBadHtml = extraData;
				break;
			default:
				break;
		}
	}
}
