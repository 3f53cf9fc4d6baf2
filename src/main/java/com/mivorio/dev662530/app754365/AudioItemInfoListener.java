/*
 * Passes metadata results for one AudioItem to its Audio271969 activity; for error status -1 or -3
 * it keeps the returned HTML in the activity's lastBadHtml, and it ignores any other status.
 */
package com.mivorio.dev662530.app754365;

final class AudioItemInfoListener implements MetadataFetchTask.ResultListener {

    final Audio271969 activity;
    final AudioItem item;

    AudioItemInfoListener(Audio271969 context, AudioItem item) {
        this.activity = context;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        activity.onTrackInfoLoaded(this.item, info);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -1:
            case -3:
                activity.lastBadHtml = html;
                break;
        }
    }

}
