/*
 * Callback for a MetadataFetchTask on one AudioItem: onResult passes the item and the TrackInfo2
 * to audio.showTrackInfo, and onError keeps the message in audio.lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev662530.app754365;

final class Audio271979_MetadataResultListener implements MetadataFetchTask.ResultListener {
   final Audio271979 audio;
   final AudioItem item;

   Audio271979_MetadataResultListener(Audio271979 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Codes -3 and -1 store the message in trackInfoError; every other code is ignored.
    */
   @Override
   public final void onError(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.audio.lastBadHtml = message;
      // The default case is empty, so falling through from case -1 has no further effect.
      default:
      }
   }

   @Override
   public final void onResult(TrackInfo2 trackInfo) {
      this.audio.showTrackInfo(this.item, trackInfo);
   }
}
