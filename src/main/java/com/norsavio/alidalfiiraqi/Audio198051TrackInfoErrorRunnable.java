package com.norsavio.alidalfiiraqi;

import android.widget.Toast;

final class Audio198051TrackInfoErrorRunnable implements Runnable {
    final Audio198051 outer;

    Audio198051TrackInfoErrorRunnable(Audio198051 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Passing 1 as the duration gives the long toast length.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
