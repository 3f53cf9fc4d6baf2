/*
 * Handles track info for one AudioItem. It removes dialog 3 and stops the refresh animation, takes
 * the title and description from the item and the artist, album and year from the result, then
 * opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Audio271967 outer;
	
	TrackInfoCallback( final Audio271967 outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		
		outer.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
