/*
 * Runnable for when track info can't be obtained: it removes the owner's dialog 3 and shows a long
 * toast with the matching error string.
 */
package com.mivorio.dev662530.app754365;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio271691 owner;
    
    TrackInfoErrorToast(Audio271691 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
