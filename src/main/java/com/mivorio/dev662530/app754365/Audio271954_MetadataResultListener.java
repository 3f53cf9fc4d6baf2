/*
 * Receives a MetadataFetchTask outcome for one AudioItem. A TrackInfo2 result goes with that item
 * to Audio271954.showTrackInfo, and an error may leave its text on the activity.
 */
package com.mivorio.dev662530.app754365;

final class Audio271954_MetadataResultListener
implements MetadataFetchTask.ResultListener {
    final Audio271954
    activity;
    final AudioItem
    item;
    Audio271954_MetadataResultListener(Audio271954 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml unchanged.
        if (responseCode != -3 && responseCode != -1) return;
        // A later matching error replaces this text, and nothing here clears it.
        this.activity.lastBadHtml = url;
    }
}
