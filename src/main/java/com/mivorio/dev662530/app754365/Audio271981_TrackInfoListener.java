/*
 * Handles the outcome of a track info lookup for one audio item by filling the owner's track info
 * fields and opening dialog 2. Title and description always come from the item itself. Artist,
 * album and year come from the result when it is non-null and are blanked otherwise, and shoutcast
 * is always blanked.
 */
package com.mivorio.dev662530.app754365;

final class Audio271981_TrackInfoListener
	implements TrackInfoListener
{
	final Audio271981 owner;
	final AudioItem audioItem;
	

	Audio271981_TrackInfoListener(Audio271981 owner, AudioItem audioItem) 
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	
	/**
	 * @param trackInfo The retrieved track info, or null
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// Every label field is assigned before setTrackInfoLabels and showDialog(2), so the dialog
		// never shows stale values.
		owner.removeDialog(3);

		owner.leaveFullscreen();

		owner.trackInfoTitle = this.audioItem.title;
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.audioItem.description;
		
		// Set the text for visible views
		owner.setTrackInfoLabels();
		
		owner.trackInfoShowing = true;
		owner.includeTrackInSongLinks();
		owner.showDialog(2);
	}
}
