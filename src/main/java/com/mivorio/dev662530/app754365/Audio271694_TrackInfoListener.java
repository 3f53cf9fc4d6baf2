/*
 * Takes a finished TrackInfo lookup for one AudioItem, fills Audio271694's track info fields, then
 * advances its task queue and opens dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev662530.app754365;

final class Audio271694_TrackInfoListener
	implements TrackInfoListener
{
	final Audio271694 outer;

	Audio271694_TrackInfoListener(Audio271694 outer, AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the task queue moves on and before dialog 2 is shown.
		outer.removeDialog(3);
		outer.finishCurrentTask();
		outer.trackInfoTitle = item.title;
		// Artist, album and year come from the TrackInfo when it exists. A null TrackInfo leaves
		// them empty instead of keeping earlier values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The strings are cached after all fields are set and before dialog 2 is shown.
		outer.cacheTrackInfoStrings();
		outer.showingTrackInfo = true;
		// Here the next task starts only after the fields, the cache and the flag are set.
		outer.startNextTask();
		outer.showDialog(2);
	}

	final AudioItem item;
}
