/*
 * Reads the player's streaming mode from the app's default preferences, where it is stored as the
 * enum constant's name.
 */
package com.norsavio.alidalfiiraqi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {

	public static final String STREAMING_MODE = "streamingMode";

	public static StreamingMode getStreamingMode(Context context) {
		// STREAM is returned when the key has never been written.
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(STREAMING_MODE, StreamingMode.STREAM.name());
		// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
		return StreamingMode.valueOf(name);
	}
}
