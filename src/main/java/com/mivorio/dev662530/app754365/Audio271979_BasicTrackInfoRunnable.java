/*
 * Runnable that shows track info for an AudioItem without fetched tags. It closes progress dialog
 * 3, ends loading and discards the old dialog 2. It then rebuilds dialog 2 from the item's title
 * and description with the scroll reset to the top.
 */
package com.mivorio.dev662530.app754365;

final class Audio271979_BasicTrackInfoRunnable implements Runnable {
   final Audio271979 audio;
   final AudioItem item;

   Audio271979_BasicTrackInfoRunnable(Audio271979 audio, AudioItem item) {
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
      this.audio.finishLoadingTrackInfo();
      // Removing dialog 2 first makes the later showDialog(2) create it anew instead of reusing an
      // instance that still holds the previous track's text.
      this.audio.removeDialog(2);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
