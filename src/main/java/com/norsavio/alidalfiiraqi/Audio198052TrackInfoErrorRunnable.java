package com.norsavio.alidalfiiraqi;

import android.widget.Toast;

/**
 * Runs when a lookup fails. Only dialog 3 is closed; the pending request and the track fields are
 * left as they were.
 */
final class Audio198052TrackInfoErrorRunnable implements Runnable {
	final Audio198052 audio;

	Audio198052TrackInfoErrorRunnable(Audio198052 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio198052.DIALOG_GETTING_INFO);
		// The getting-info dialog is closed first so the message is not hidden behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
