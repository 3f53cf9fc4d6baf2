/*
 * Callback for a metadata fetch on one audio item. onResult passes the item and its TrackInfo2 to
 * the activity's onShowTrackInfo.
 */
package com.mivorio.dev662530.app754365;

final class Audio271988_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio271988 activity;
    final AudioItem  item;
    
    Audio271988_MetadataResultListener(Audio271988 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        activity.onShowTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String error, int statusCode) {
        // Only codes -1 and -3 keep the error text in lastBadHtml. Every other code is ignored,
        // and no dialog or message is shown.
        switch (statusCode) {
        case -1:
        case -3:
            activity.lastBadHtml = error;
            break;
        }
    }
}
