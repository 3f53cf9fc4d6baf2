/*
 * On a worker's completion, fills Audio271690's track-info fields from the AudioItem alone,
 * blanking artist, album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class BasicTrackInfoRunnable implements Runnable {

  final Audio271690 audio;
  final AudioItem item;

  BasicTrackInfoRunnable(Audio271690 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.finishTrackInfoRequest();
    this.audio.refreshTrackInfoState();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Called only after every field is assigned, so the displayed info is complete.
    this.audio.applyTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
