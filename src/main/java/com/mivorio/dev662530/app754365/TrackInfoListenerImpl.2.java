package com.mivorio.dev662530.app754365;

final class TrackInfoListenerImpl implements TrackInfoListener {
	final Audio271961 owner;
	final AudioItem i;

	TrackInfoListenerImpl(Audio271961 owner, AudioItem i) {
		this.owner = owner;
		this.i = i;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo metadata) {
		owner.removeDialog(3);

		owner.hideRefreshIndicator();

		owner.trackInfoTitle = i.title;
		// Null metadata blanks artist, album and year, so values from an earlier track don't stay
		// visible.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Title and description always come from the item, not from the metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = i.description;
		owner.updateTrackInfoFields();

		owner.showingTrackInfo = true;
		owner.clearTrackInfo();
		owner.showDialog(2);
	}
}
