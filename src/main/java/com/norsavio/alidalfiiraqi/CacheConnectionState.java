package com.norsavio.alidalfiiraqi;

/**
 * The cache index as its users see it: per remote uri, the item's status, progress, local file
 * and downloaded flag.
 */
public interface CacheConnectionState {

	boolean contains(String fromURI);

	void setListener(CacheListener listener);

	CacheItem getItem(String key);

	String getCacheDirectory();

	void setProgress(String filename, int progress);

	void updateProgress(String filename, int time, CacheItem.Status status);

	void setStatus(String filename, CacheItem.Status status);

	void setFilePath(String fromURI, String filepath);

	void setDownloaded(String filename, boolean downloaded);

	boolean isDownloaded(String filename);

	CacheItem.Status getStatus(String filename);

	String getFilePath(String filename);

	String getFileName(String uri);

	String buildFilePath(String uri);
}
