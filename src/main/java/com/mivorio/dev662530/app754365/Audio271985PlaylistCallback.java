/*
 * Forwards metadata fetch results for one item to the owner, which shows the track info or may
 * keep the error html.
 */
package com.mivorio.dev662530.app754365;

final class Audio271985PlaylistCallback implements MetadataFetchTask.ResultListener {
	final Audio271985 owner;
	final AudioItem item;
	
	Audio271985PlaylistCallback(Audio271985 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the html in lastBadHtml; any other code leaves the previous
		// value.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
