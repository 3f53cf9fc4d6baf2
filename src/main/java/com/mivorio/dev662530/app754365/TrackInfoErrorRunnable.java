/*
 * Reports a failed track-info request. The Audio271690 also serves as the Context for the toast.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  final Audio271690 audio;

  TrackInfoErrorRunnable(Audio271690 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Removes dialog 3 and shows a long toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
