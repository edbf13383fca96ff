package com.norsavio.alidalfiiraqi;

/**
 * The cache index as its users see it: per remote uri, the item's status, progress, local file
 * and downloaded flag.
 */
public interface CacheConnectionState {

	/**
	 * Every method taking fromURI keys the entry by the remote uri as given, so the same string
	 * must be used throughout.
	 */
	boolean contains(String fromURI);

	void setListener(CacheListener listener);

	CacheItem getItem(String key);

	String getCacheDirectory();

	void setProgress(String fromURI, int progress);

	void updateProgress(String fromURI, int progress, CacheItem.Status status);

	void setStatus(String fromURI, CacheItem.Status status);

	void setFilePath(String fromURI, String filepath);

	void setDownloaded(String fromURI, boolean downloaded);

	boolean isDownloaded(String fromURI);

	CacheItem.Status getStatus(String fromURI);

	String getFilePath(String fromURI);

	String getFileName(String uri);

	String buildFilePath(String uri);
}
