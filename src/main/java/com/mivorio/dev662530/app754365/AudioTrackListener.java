/*
 * Forwards a metadata fetch result for one item to the activity's showTrackInfo; on error only
 * codes -3 and -1 keep the message in lastBadHtml.
 */
package com.mivorio.dev662530.app754365;

final class AudioTrackListener implements MetadataFetchTask.ResultListener
	{
	private final Audio271977 audio;
	private final AudioItem item;
	AudioTrackListener(AudioItem item, Audio271977 audio)
		{
		this.audio = audio;
		this.item = item;
		}
	
	@Override
	public final void onResult(TrackInfo2 info)
		{
		audio.showTrackInfo(item, info);
		}
	
	@Override
	public final void onError(String message, int code)
		{
		// Every other error code is ignored and nothing is shown.
		switch (code)
			{
			case -3:
			case -1:
				audio.lastBadHtml = message;
				break;
			}
		}
	}
