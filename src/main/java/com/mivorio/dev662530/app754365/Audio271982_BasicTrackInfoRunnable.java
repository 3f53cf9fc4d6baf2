package com.mivorio.dev662530.app754365;

final class Audio271982_BasicTrackInfoRunnable implements Runnable {
	final AudioItem item;
	
	Audio271982_BasicTrackInfoRunnable(Audio271982 audio271982, AudioItem audioitem) {
		this$0 = audio271982;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.finishTrackInfoTask();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		// Fallback using only the item's title and description. Other fields are cleared so
		// nothing from an earlier track shows.
		this$0.trackInfoYear = this$0.trackInfoAlbum = this$0.trackInfoArtist = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio271982 this$0;
}
