/*
 * Handles a track-info result for an AudioItem: the title and description come from the item, and
 * artist, album and year come from the result, or are blanked when it is null. The fields are
 * applied, then dialog 3 is swapped for dialog 2.
 */
package com.mivorio.dev662530.app754365;

final class TrackInfoDialogListener implements TrackInfoListener {

  final Audio271690 audio;
  final AudioItem item;

  TrackInfoDialogListener(Audio271690 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this.audio.removeDialog(3);
    this.audio.finishTrackInfoRequest();
    this.audio.trackInfoTitle = this.item.title;
    if (trackinfo != null) {
      this.audio.trackInfoArtist = trackinfo.artist;
      this.audio.trackInfoAlbum = trackinfo.album;
      this.audio.trackInfoYear = trackinfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.applyTrackInfo();
    this.audio.showingTrackInfo = true;
    // Unlike the basic path, the state is refreshed only after showingTrackInfo is set to true.
    this.audio.refreshTrackInfoState();
    this.audio.showDialog(2);
  }
}
