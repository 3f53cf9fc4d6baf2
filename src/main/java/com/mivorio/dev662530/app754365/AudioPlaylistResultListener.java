/*
 * Forwards the metadata fetch result for one AudioItem to Audio274338: a result goes to
 * showTrackInfo, and for failure codes -3 and -1 the response text is kept in lastHtml. Every
 * other failure code is ignored.
 */
package com.mivorio.dev662530.app754365;

final class AudioPlaylistResultListener implements MetadataFetchTask.ResultListener {

    final AudioItem item;

    final Audio274338 audio;

    AudioPlaylistResultListener(Audio274338 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String response, int failureCode) {
        switch (failureCode) {
            case -3:
            case -1:
                // keep the response for these failure codes
                audio.lastHtml = response;
                break;
            default:
                break;
        }
    }
}
