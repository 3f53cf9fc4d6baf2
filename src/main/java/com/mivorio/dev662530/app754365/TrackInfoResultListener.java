/*
 * Receives the result of a MetadataFetchTask for one item and passes any success to
 * owner.showTrackInfo with that item. On error it records the URL or message in
 * owner.lastBad7Html, but only when the code is -3 or -1.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio271691 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio271691 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String urlOrMessage, int statusOrId) {
        // Any other error code is ignored and leaves lastBad7Html unchanged.
        switch (statusOrId) {
            case -3:
            case -1:
               owner.lastBad7Html = urlOrMessage;
               break;
        }
    }
}
