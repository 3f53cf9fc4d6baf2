/*
 * Bridges MetadataFetchTask outcomes for one AudioItem back to Audio271693, so the activity learns
 * which entry a result belongs to.
 */
package com.mivorio.dev662530.app754365;

final class Audio271693_MetadataResultListener implements MetadataFetchTask.ResultListener {
    /**
     * Both fields are bound at construction, and the same item is passed back with every result.
     */
    final Audio271693 audio;
    final AudioItem audioItem;

    Audio271693_MetadataResultListener(Audio271693 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        // On success, the fetched info is passed on to showTrackInfo() for this item.
        audio.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int responseCode) {
        // Only response codes -3 and -1 keep the returned HTML on the activity. Every other code
        // is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                // Each matching error replaces any earlier stored text, and nothing here clears
                // lastBadHtml.
                audio.lastBadHtml = badHtml;
                return;
        }
    }
}
