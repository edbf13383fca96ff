package com.norsavio.alidalfiiraqi;

import android.widget.Toast;

/**
 * Callback to deactivate the progress dialog and to display an "unable to get info" toast.
 * 
 */
final class Audio198049TrackInfoErrorRunnable implements Runnable {

	final Audio198049 owner;

	Audio198049TrackInfoErrorRunnable(Audio198049 owner) {

		this.owner = owner;
	}

	@Override
	public final void run() {

		// Only the progress dialog is removed here, and the refresh action and the pending request
		// are left unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
