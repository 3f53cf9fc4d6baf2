/*
 * Turns a finished track-info lookup for one item into the Audio271682 track info dialog. The item
 * supplies the title and description, and the lookup supplies artist, album and year. The views
 * are then refreshed and dialog 2 opens.
 */
package com.mivorio.dev662530.app754365;

final class Audio271682_TrackInfoListener implements TrackInfoListener
{
	final Audio271682 outer;
	final AudioItem item;
	
	Audio271682_TrackInfoListener(Audio271682 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year,
		// so values from an earlier track are overwritten.
		outer.removeDialog(3);
		outer.dismissTrackInfoProgress();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always blank on this path, so no stream figures from an earlier item remain.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDisplay();
		outer.showDialog(2);
	}
}
