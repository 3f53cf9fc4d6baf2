package com.mivorio.dev662530.app754365;

final class Audio271979$18 implements Runnable {
   final Audio271979 audio;
   final AudioItem item;

   Audio271979$18(Audio271979 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Used when no track info is fetched: only title and description come from the item, and the
    * rest are blanked before dialog 2 opens.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio271979.access$5100(this.audio);
      Audio271979.access$5300(this.audio);
      this.audio.infoTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
      this.audio.infoComment = "";
      this.audio.infoDescription = this.item.description;
      Audio271979.access$4900(this.audio);
      this.audio.showTrackInfo = true;
      this.audio.showDialog(2);
   }
}
