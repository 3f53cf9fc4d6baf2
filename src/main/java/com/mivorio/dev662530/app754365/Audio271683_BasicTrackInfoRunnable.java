package com.mivorio.dev662530.app754365;

final class Audio271683_BasicTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio271683 this$0;
	
	Audio271683_BasicTrackInfoRunnable(final Audio271683 audio271683, final AudioItem item2) {
		this$0 = audio271683;
		item = item2;
	}
	
	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, with every other field
		// blank.
		this$0.removeDialog(3);
		this$0.hideRefreshIcon();
		this$0.updateTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
