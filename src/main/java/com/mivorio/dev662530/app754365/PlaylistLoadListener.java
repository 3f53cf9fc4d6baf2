/*
 * Passes metadata fetch results for one AudioItem to Audio271974. A result goes with the item to
 * onTrackInfoLoaded, and error codes -1 and -3 store the message in lastBadHtml, while other codes
 * are ignored.
 */
package com.mivorio.dev662530.app754365;

final class PlaylistLoadListener implements MetadataFetchTask.ResultListener {
    final Audio271974 audio;
    final AudioItem item;

    PlaylistLoadListener(Audio271974 app, AudioItem item1) {
        audio = app;
        item = item1;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        audio.onTrackInfoLoaded(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            default:
                return;

            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;
        }
    }
}
