/*
 * Runs the fallback track-info path for Audio271959 for one item. It removes dialog 3, hides the
 * refresh icon, then fills the info fields from the item alone, leaving artist, album, year and
 * stream fields blank. Finally it refreshes the views, marks the info as showing and opens dialog
 * 2.
 */
package com.mivorio.dev662530.app754365;

final class Audio271959_BasicTrackInfoRunnable implements Runnable
{
	final Audio271959 activity;
	final AudioItem item;

	Audio271959_BasicTrackInfoRunnable(Audio271959 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Sets the same fields as the null-trackInfo case in Audio271959_TrackInfoListener, but calls updateTrackInfoDialog()
	 * before setting them rather than after.
	 */
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.hideRefreshIcon();
		this.activity.updateTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
