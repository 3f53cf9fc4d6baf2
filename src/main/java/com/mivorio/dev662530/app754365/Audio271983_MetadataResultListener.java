/*
 * Bridges a MetadataFetchTask back to the activity for one audio item. onResult passes that item
 * and the TrackInfo2 to showTrackInfo, and onError only records the response body for two codes.
 */
package com.mivorio.dev662530.app754365;

/**
 * Result callback for a metadata fetch; it forwards a success to the activity for display.
 */
final class Audio271983_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio271983 activity;
    final AudioItem item;

    Audio271983_MetadataResultListener(Audio271983 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        // The item captured at construction is passed, so the activity receives the item this
        // listener was built with alongside the result.
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String response_body, int error_num) {
        // Only error codes -3 and -1 keep the response body in lastBadHtml. All other codes are
        // ignored and leave the previous value in place.
        switch (error_num) {
            case -3:
            case -1:
                this.activity.lastBadHtml = response_body;
                break;
            default:
                break;
        }
    }
}
