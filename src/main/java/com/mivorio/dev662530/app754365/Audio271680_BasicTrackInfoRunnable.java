/*
 * Runnable that closes dialog 3 and the progress display, fills the activity's track-info fields
 * from the item's title and description, then opens dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class Audio271680_BasicTrackInfoRunnable implements Runnable
{
	final Audio271680 outer;
	final AudioItem item;
	
	Audio271680_BasicTrackInfoRunnable(Audio271680 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissTrackInfoProgress();
		outer.resetTrackInfoDisplay();
		outer.trackInfoTitle = item.title;
		// Fields the item doesn't supply are blanked, so values from an earlier track don't remain
		// on screen.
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
