package com.norsavio.alidalfiiraqi;

/**
 * One entry of the cache index: the status of a remote file, its progress, where its local copy
 * lives and whether that copy is complete (cached).
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * A fresh entry has status NONE, is not cached, has progress 0 and an empty filePath.
	 */
	public Status status = Status.NONE;
	public boolean cached;
	int progress;
	String filePath = "";

	public static CacheItem empty() {
		// A new instance on each call, so a caller may change it freely.
		return new CacheItem();
	}
}
