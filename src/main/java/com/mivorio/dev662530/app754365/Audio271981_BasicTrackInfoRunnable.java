/*
 * Fallback run on the owner activity that closes dialog 3, leaves fullscreen and opens dialog 2
 * showing only the item's title and description. Artist, album, year and shoutcast are blanked
 * first, so nothing from an earlier track carries over.
 */
package com.mivorio.dev662530.app754365;

final class Audio271981_BasicTrackInfoRunnable
	implements Runnable
{
	final Audio271981 owner;
	final AudioItem audioItem;
	

	Audio271981_BasicTrackInfoRunnable(Audio271981 owner, AudioItem audioItem) 
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	
	@Override
	public void run() 
	{
		owner.removeDialog(3);
		
		owner.leaveFullscreen();
		owner.includeTrackInSongLinks();

		owner.trackInfoTitle = this.audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.audioItem.description;
		
		// Set the text for visible views
		owner.setTrackInfoLabels();
		
		owner.trackInfoShowing = true;
		
		owner.showDialog(2);
	}
}
