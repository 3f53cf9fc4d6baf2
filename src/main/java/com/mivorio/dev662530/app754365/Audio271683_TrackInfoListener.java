package com.mivorio.dev662530.app754365;

final class Audio271683_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio271683 this$0;
	
	Audio271683_TrackInfoListener(final Audio271683 audio271683, final AudioItem item2) {
		this$0 = audio271683;
		item = item2;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.hideRefreshIcon();
		// Title and description always come from the item. The other fields are blanked when no
		// track info arrived.
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always blank on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		// Set before updateTrackInfoDialog so that call sees the dialog as showing.
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoDialog();
		this$0.showDialog(2);
	}
}
