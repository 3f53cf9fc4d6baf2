/*
 * Passes the result of a metadata lookup for one AudioItem to the owning Audio271961 for display;
 * errors only ever touch owner.lastBadHtml and never display anything.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoLookupCallback implements MetadataFetchTask.ResultListener {
	final Audio271961 owner;
	final AudioItem item;

	TrackInfoLookupCallback(Audio271961 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String description, int category) {
		// only these error codes keep the description
		switch (category) {
		case -3:
		case -1: {
			owner.lastBadHtml = description;
			break;
		}
		}

	}

	@Override
	public final void onResult(TrackInfo2 ti2) {
		owner.showTrackInfo(item, ti2);
	}
}
