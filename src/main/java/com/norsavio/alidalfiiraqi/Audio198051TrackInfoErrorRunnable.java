/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched; unlike
 * the other paths, it does not clear the pending request or stop refreshing.
 */
package com.norsavio.alidalfiiraqi;

import android.widget.Toast;

final class Audio198051TrackInfoErrorRunnable implements Runnable {
    final Audio198051 outer;

    Audio198051TrackInfoErrorRunnable(Audio198051 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio198051.DIALOG_GETTING_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
