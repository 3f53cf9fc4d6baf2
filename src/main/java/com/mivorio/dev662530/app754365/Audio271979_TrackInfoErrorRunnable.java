/*
 * Runnable for a failed track-info fetch on Audio271979: it dismisses progress dialog 3 and shows
 * a long toast.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class Audio271979_TrackInfoErrorRunnable implements Runnable {
   final Audio271979 audio;

   Audio271979_TrackInfoErrorRunnable(Audio271979 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Dismisses dialog 3, then reports the failure in a toast.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
