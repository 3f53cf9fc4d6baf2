package com.mivorio.dev662530.app754365;

final class Audio271982_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	
	Audio271982_MetadataResultListener(Audio271982 audio271982, AudioItem audioitem) {
		this$0 = audio271982;
		item = audioitem;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackinfo2) {
		this$0.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 keep the returned text in lastHtml; every other code is ignored.
		switch(i) {
		default:
			break;
		case -1:
		case -3:
			this$0.lastHtml = s;
			break;
		}
	}
	final Audio271982 this$0;
}
