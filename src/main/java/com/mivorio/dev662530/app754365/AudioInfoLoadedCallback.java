/*
 * Track info listener that copies the result into the activity's track info fields, blanking
 * artist, album and year when info is null, then refreshes the display, resets state and shows
 * dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class AudioInfoLoadedCallback implements TrackInfoListener
	{
	final AudioItem item;
	final Audio271977 audio;
	
	AudioInfoLoadedCallback(AudioItem item, Audio271977 audio)
		{
		this.audio = audio;
		this.item = item;
		}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
		{
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		
		audio.trackInfoTitle = item.title;
		if (info != null)
			{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
			}
		else
			{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			}
		// Always cleared, because this path has no shoutcast data.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoState();
		audio.showDialog(2);
		}
	}
