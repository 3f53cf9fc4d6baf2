/*
 * Callback for a MetadataFetchTask started for one AudioItem: results go with that item to
 * owner.showTrackInfo, and errors with code -3 or -1 store the returned HTML in owner.lastBadHtml.
 */
package com.mivorio.dev662530.app754365;

final class Audio271968_MetadataResultListener
        implements MetadataFetchTask.ResultListener {
    final Audio271968 owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the returned HTML on the owner; every other error code is
        // ignored.
        switch (code) {
            // The default case returns at once, so only -3 and -1 fall out of the switch and reach
            // the assignment below it.
            default:
                return;
            case -3:
            case -1:
        }
        owner.lastBadHtml = html;
    }

    Audio271968_MetadataResultListener(Audio271968 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
}
