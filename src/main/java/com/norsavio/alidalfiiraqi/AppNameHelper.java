package com.norsavio.alidalfiiraqi;

import android.content.Context;

/**
 * The app's name, as the share texts use it.
 */
final class AppNameHelper {

	/**
	 * Static helpers only; no instances.
	 */
	private AppNameHelper() {
	}

	/** The string resource of the app's label, 0 when the label is not a resource. */
	static int resolveNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from the resource resolveNameId gave, else its label as the system knows it. */
	static String getName(Context context, int nameId) {
		// -1 is excluded as well as 0, because callers use -1 to mean "not yet resolved". Either
		// value falls back to the system label.
		if (nameId != 0 && nameId != -1) {
			return context.getString(nameId);
		}
		// loadLabel returns a CharSequence. String.valueOf turns it into a String.
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
