package com.mivorio.dev662530.app754365;

final class Audio271680$17 implements TrackInfoListener
{
	final Audio271680 outer;
	final AudioItem item;
	
	Audio271680$17(Audio271680 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year,
		// so values from an earlier track are overwritten.
		outer.removeDialog(3);
		Audio271680.dismissTrackInfoProgress(outer);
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio271680.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio271680.resetTrackInfoDisplay(outer);
		outer.showDialog(2);
	}
}
