/*
 * Turns the tags read for one item into Audio271959's track-info fields, then refreshes the views,
 * marks the info as showing and opens dialog 2 after closing dialog 3. The item always supplies
 * title and description. The TrackInfo, when present, supplies artist, album and year.
 */
package com.mivorio.dev662530.app754365;

final class Audio271959_TrackInfoListener implements TrackInfoListener
{
	final Audio271959 activity;
	final AudioItem item;

	Audio271959_TrackInfoListener(Audio271959 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.hideRefreshIcon();
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo sets artist, album and year to empty strings. Title and description
		// always come from the item, and shoutcast is always cleared.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.updateTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
