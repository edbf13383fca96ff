package com.norsavio.alidalfiiraqi;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The cache's settings, read from the app's default preferences: "cache_cleanup" keeps the cached
 * flag of items whose file still exists, "cache_queue" restarts queued downloads. Both are on
 * unless set otherwise.
 */
public class CacheSettings {

	private static SharedPreferences preferences() {
		// Read on each call, so a changed setting counts from the next check.
		return PreferenceManager.getDefaultSharedPreferences(ActivityThread.currentApplication());
	}

	public static boolean isCleanupEnabled() {
		// Missing keys read as true, so both settings are on until set otherwise.
		return preferences().getBoolean("cache_cleanup", true);
	}

	public static boolean isQueueEnabled() {
		return preferences().getBoolean("cache_queue", true);
	}

	// The cached files live in the app's cache folder, so storage is there when that can be written.
	public static boolean isStorageAvailable() {
		File dir = ActivityThread.currentApplication().getCacheDir();
		// No cache folder counts as no storage.
		return dir != null && dir.canWrite();
	}
}
