package com.mivorio.dev662530.app754365;

final class Audio271979$17 implements TrackInfoListener {
   final Audio271979 audio;
   final AudioItem item;

   Audio271979$17(Audio271979 audio, AudioItem item) {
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
      Audio271979.access$5100(this.audio);
      this.audio.infoTitle = this.item.title;
      if(trackInfo != null) {
         this.audio.infoArtist = trackInfo.artist;
         this.audio.infoAlbum = trackInfo.album;
         this.audio.infoGenre = trackInfo.genre;
      } else {
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoGenre = "";
      }

      this.audio.infoComment = "";
      this.audio.infoDescription = this.item.description;
      Audio271979.access$4900(this.audio);
      // Set before showDialog(2) so the dialog is built with track info enabled.
      this.audio.showTrackInfo = true;
      Audio271979.access$5300(this.audio);
      this.audio.showDialog(2);
   }
}
