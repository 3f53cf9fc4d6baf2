package com.mivorio.dev662530.app754365;

final class Audio271965_BasicTrackInfoRunnable implements Runnable
{
	final AudioItem val$item;
	
	final Audio271965 this$0;
	
	Audio271965_BasicTrackInfoRunnable(final Audio271965 paramAudio271965, final AudioItem paramAudioItem) {
		super();
		this$0 = paramAudio271965;
		val$item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// Shows the item's title and description with blank artist, album and year. This is the
		// same view the track info listener gives for a null result.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.resetTrackInfoState();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
