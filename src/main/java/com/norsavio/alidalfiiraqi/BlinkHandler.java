package com.norsavio.alidalfiiraqi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop, to blink a view.
 */
final class BlinkHandler {

	/**
	 * Half a second between ticks; the first tick also comes after this delay, not at start.
	 */
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkHandler(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Rescheduled after the task runs, so the period is 500 ms plus the task's own
				// time.
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	void start() {
		// Removing first keeps repeated starts from running two chains of ticks.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
