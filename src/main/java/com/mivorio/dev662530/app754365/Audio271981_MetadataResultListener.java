/*
 * Callback for a metadata fetch about one audio item. A successful TrackInfo2 result is handed
 * with that item to the owner's showTrackInfo, while errors can only record the response text.
 */
package com.mivorio.dev662530.app754365;

final class Audio271981_MetadataResultListener
	implements MetadataFetchTask.ResultListener
{
	final Audio271981 owner;
	final AudioItem audioItem;
	
	Audio271981_MetadataResultListener(Audio271981 owner, AudioItem audioItem) 
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	
	@Override
	public final void onResult(TrackInfo2 result) 
	{
		owner.showTrackInfo(this.audioItem, result);
	}


	@Override
	public final void onError(String html, int responseCode) 
	{
		// Only codes -3 and -1 store the response; all other codes are ignored.
		switch(responseCode)
		{
			case -3:
			case -1:
				// Remember the failed response
				owner.lastBadHtml = html;
				break;
		}
	}
}
