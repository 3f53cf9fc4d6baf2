/*
 * Runnable that fills Audio271967's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast text, then opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio271967 outer;
	
	ShowTrackInfoTask( final Audio271967 outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		
		// prepareTrackInfoDialog runs here before the fields are set, while TrackInfoCallback
		// calls it after refreshTrackInfoViews.
		outer.prepareTrackInfoDialog();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
