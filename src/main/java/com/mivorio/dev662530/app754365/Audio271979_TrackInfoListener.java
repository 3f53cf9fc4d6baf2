/*
 * Listener for the tag read of one AudioItem. onTrackInfo copies title and description from the
 * item, and artist, album and year from the TrackInfo when one is given. It clears the shoutcast
 * text and the scroll position, then reopens dialog 2 in place of the progress dialog.
 */
package com.mivorio.dev662530.app754365;

final class Audio271979_TrackInfoListener implements TrackInfoListener {
   final Audio271979 audio;
   final AudioItem item;

   Audio271979_TrackInfoListener(Audio271979 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Fills the info fields from trackInfo, or blanks artist, album and genre when it is null.
    * Dialog 3 is dismissed before dialog 2 is shown.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.finishLoadingTrackInfo();
      // The title is taken from the item whatever the read returned, so even a null result shows
      // the item's own title.
      this.audio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Resetting the scroll to 0 makes the new dialog open at the top rather than at the offset
      // left from an earlier track.
      this.audio.trackInfoScrollY = 0;
      // Set before showDialog(2) so the dialog is built with track info enabled.
      this.audio.showingTrackInfo = true;
      // Dialog 2 is removed before it is shown, so it is created again with the new fields rather
      // than reused with old ones.
      this.audio.removeDialog(2);
      this.audio.showDialog(2);
   }
}
