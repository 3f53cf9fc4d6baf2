package com.mivorio.dev662530.app754365;

final class Audio271965_TrackInfoListener implements TrackInfoListener {
	
	final AudioItem val$item;
	
	final Audio271965 this$0;
	
	Audio271965_TrackInfoListener(final Audio271965 paramAudio271965, final AudioItem paramAudioItem) {
		this.this$0 = paramAudio271965;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the filled-in fields.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without track info, artist, album and year are blank strings. Title and description
		// always come from the item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfoState();
		this.this$0.showDialog(2);
	}
}
