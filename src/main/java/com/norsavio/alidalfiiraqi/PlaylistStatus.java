package com.norsavio.alidalfiiraqi;

/**
 * What a PlaylistManager is doing or last did; it keeps the name in its preferences.
 */
public enum PlaylistStatus {
	/**
	 * Each constant's name is kept in preferences, so renaming one orphans a name already stored.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
