package com.norsavio.alidalfiiraqi;

/**
 * Told of every change of an item's status in the cache.
 */
public interface CacheListener {

	/**
	 * fileURI is the remote uri the entry is kept under.
	 */
	void onStatusChanged(String fileURI, CacheItem.Status status);
}
