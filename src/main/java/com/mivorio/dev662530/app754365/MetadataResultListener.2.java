package com.mivorio.dev662530.app754365;

/**
 * Forwards metadata results for an audio item to the activity.
 */
final class MetadataResultListener implements HttpMetadataHandler.ResultListener {
	final Audio271980 audio;
	final AudioItem item;
	
	MetadataResultListener(Audio271980 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onStatus(String url, int connectionStatus) {
		// Only statuses -3 and -1 record the URL. Every other status is ignored.
		switch (connectionStatus) {
		case -3: 
		case -1:
			// --------------------------------------------
			// No metadata could be obtained: remember the URL.
			// --------------------------------------------
			audio.metadataErrorUrl = url;
			break;
		}
	}
	@Override
	public final void onMetadata(TrackInfo2 metadata) {
		// Passes this item together with its metadata.
		Audio271980.access$3100(audio, item, metadata);	
	}
}
