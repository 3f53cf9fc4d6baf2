/*
 * Forwards fetched metadata to Audio271690.showTrackInfo for its item. On error, s is kept in
 * lastBadHtml only when the code is -1 or -3, and other codes are ignored.
 */
package com.mivorio.dev662530.app754365;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {

  final Audio271690 audio;
  final AudioItem item;

  TrackMetadataListener(Audio271690 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackinfo2) {
    this.audio.showTrackInfo(item, trackinfo2);
  }

  @Override
  public final void onError(String s, int i) {
    if (i == -3 || i == -1) {
      this.audio.lastBadHtml = s;
    }
  }
}
