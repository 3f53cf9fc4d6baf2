package com.mivorio.dev662530.app754365;

final class Audio271982_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	
	Audio271982_TrackInfoListener(Audio271982 audio271982, AudioItem audioitem) {
		this$0 = audio271982;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Removes dialog 3 and fills every track field before showDialog(2).
		this$0.removeDialog(3);
		this$0.finishTrackInfoTask();
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			// A null result still shows the dialog, with artist, album and year blanked so values
			// from an earlier track do not remain.
			this$0.trackInfoYear = this$0.trackInfoAlbum = this$0.trackInfoArtist = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	final Audio271982 this$0;
}
