/*
 * A Runnable that removes dialog 3 from the activity, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.norsavio.alidalfiiraqi;

import android.widget.Toast;

final class Audio198050ErrorToastRunnable implements Runnable {

	final Audio198050 activity;
	
	Audio198050ErrorToastRunnable(Audio198050 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

};
