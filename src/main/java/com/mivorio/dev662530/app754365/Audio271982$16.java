package com.mivorio.dev662530.app754365;

final class Audio271982$16 implements MetadataFetchTask.PlaylistCallback {
	final AudioItem item;
	
	Audio271982$16(Audio271982 audio271982, AudioItem audioitem) {
		this$0 = audio271982;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		Audio271982.access$3100(this$0, item, trackinfo2);
	}

	@Override
	public final void onResponse(String s, int i) {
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
