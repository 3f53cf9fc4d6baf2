/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and shoutcast empty after resetting track info state.
 */
package com.mivorio.dev662530.app754365;

final class AudioInfoRefreshTask implements Runnable
	{
	final Audio271977 audio;
	final AudioItem item;

	AudioInfoRefreshTask(AudioItem item, Audio271977 audio)
		{
		this.audio = audio;
		this.item = item;
		}
	
	@Override
	public final void run()
		{
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		}
	}
