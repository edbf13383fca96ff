package com.norsavio.alidalfiiraqi;

/**
 * Formats a play position for the time labels.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as m:ss, or h:mm:ss from an hour on; 61000 gives "1:01". */
	static String format(int millis) {
		// Negative positions show as 0:00; 3725000 gives "1:02:05".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
