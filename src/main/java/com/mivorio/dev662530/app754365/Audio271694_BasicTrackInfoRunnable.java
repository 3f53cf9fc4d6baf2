/*
 * Fills Audio271694's track info fields from one AudioItem alone and opens dialog 2, after
 * removing dialog 3 and finishing the current task. Artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev662530.app754365;

final class Audio271694_BasicTrackInfoRunnable
	implements Runnable
{
	final Audio271694 outer;

	Audio271694_BasicTrackInfoRunnable(Audio271694 outer, AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public void run()
	{
		// This fallback shows only the title and description. Unlike the callback path, it starts
		// the next task before the fields are filled.
		outer.removeDialog(3);
		outer.finishCurrentTask();
		outer.startNextTask();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// cacheTrackInfoStrings runs after all six fields are assigned, so anything it caches
		// reflects this item.
		outer.cacheTrackInfoStrings();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	/**
	 * Assigned in the constructor, even though it is declared after it.
	 */
	final AudioItem item;
}
