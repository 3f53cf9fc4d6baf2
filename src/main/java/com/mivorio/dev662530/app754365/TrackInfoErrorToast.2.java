package com.mivorio.dev662530.app754365;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long error toast instead of dialog 2.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audio271961 owner;

	TrackInfoErrorToast(Audio271961 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
