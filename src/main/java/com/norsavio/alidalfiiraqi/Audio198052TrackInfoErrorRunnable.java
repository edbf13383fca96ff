package com.norsavio.alidalfiiraqi;

import android.widget.Toast;

final class Audio198052TrackInfoErrorRunnable implements Runnable {
	final Audio198052 audio;

	Audio198052TrackInfoErrorRunnable(Audio198052 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first so the message is not hidden
		// behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
