/*
 * Opens the Audio271682 track info dialog 2 for one item when there is no lookup result. Dialog 3
 * is removed first, then only the item's title and description are filled in and every other field
 * is blanked.
 */
package com.mivorio.dev662530.app754365;

final class Audio271682_BasicTrackInfoRunnable implements Runnable
{
	final Audio271682 outer;
	final AudioItem item;
	
	Audio271682_BasicTrackInfoRunnable(Audio271682 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissTrackInfoProgress();
		outer.resetTrackInfoDisplay();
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
