/*
 * Keeps the cache state of each remote uri in the order the uris were first seen, and carries it
 * to disk and across intents. Setters go through item(), which makes an entry on first use, while
 * getters fall back to CacheItem.empty() and add nothing. Every map access is synchronized on the
 * instance, and setStatus calls the listener while still holding that lock. write and read share
 * one binary layout, and writeToParcel and CREATOR share another, so each pair must keep its field
 * order in step.
 */
package com.norsavio.alidalfiiraqi;

import android.app.ActivityThread;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: remote uri -> CacheItem. The local copies are kept in the "audio" folder of the
 * app's cache folder. A setter on an unknown uri adds its item. The listener hears every change
 * of an item's status.
 */
public class AudioCacheMap implements CacheConnectionState, Parcelable {

	// A shared map that holds nothing; AudioCacheService never writes into it.
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so write and writeToParcel emit uris in first-seen order and
	 * reading rebuilds that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Creates an empty CacheItem on a miss; it is called only from synchronized setters or on a
	 * map no other thread can see yet, as in read and createFromParcel.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized boolean contains(String fromURI) {
		return items.containsKey(fromURI);
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getPath();
	}

	@Override
	public synchronized void setProgress(String fromURI, int progress) {
		item(fromURI).progress = progress;
	}

	@Override
	public synchronized void updateProgress(String fromURI, int progress, CacheItem.Status status) {
		item(fromURI).progress = progress;
		setStatus(fromURI, status);
	}

	@Override
	public synchronized void setStatus(String fromURI, CacheItem.Status status) {
		CacheItem item = item(fromURI);
		// Only a real change is stored and announced, so setting the same status twice notifies
		// the listener once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fromURI, status);
			}
		}
	}

	@Override
	public synchronized void setFilePath(String fromURI, String filepath) {
		item(fromURI).filePath = filepath;
	}

	@Override
	public synchronized void setDownloaded(String fromURI, boolean downloaded) {
		item(fromURI).cached = downloaded;
	}

	@Override
	public synchronized boolean isDownloaded(String fromURI) {
		return getItem(fromURI).cached;
	}

	@Override
	public synchronized CacheItem.Status getStatus(String fromURI) {
		return getItem(fromURI).status;
	}

	@Override
	public synchronized String getFilePath(String fromURI) {
		String path = getItem(fromURI).filePath;
		// Never null: a missing item and a null path both come back as an empty string.
		return path != null ? path : "";
	}

	// The uri's last path segment, made safe for a file name, after a hash of the whole uri so
	// that two uris ending alike get files of their own.
	@Override
	public String getFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and hyphen become underscores, so
		// a segment a b.mp3 becomes a_b.mp3; a uri with no path segment leaves just the hash and
		// the underscore.
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return Integer.toHexString(uri.hashCode()) + "_" + name;
	}

	@Override
	public String buildFilePath(String uri) {
		return new File(getCacheDirectory(), getFileName(uri)).getPath();
	}

	// The index file AudioCacheSaver writes and AudioCacheLoader reads.
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			// writeUTF takes no null, so a null path is stored as an empty string and reads back
			// as empty after a save and load.
			out.writeUTF(item.filePath != null ? item.filePath : "");
			out.writeBoolean(item.cached);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map; a uri repeated in the file reuses one item,
		// and its last record wins.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.item(in.readUTF());
			// An unknown status name throws IllegalArgumentException, which AudioCacheLoader
			// answers with ERROR.
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.filePath = in.readUTF();
			item.cached = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			// Unlike write, the parcel keeps a null path as null, since writeString accepts it.
			dest.writeString(item.filePath);
			dest.writeInt(item.cached ? 1 : 0);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.item(source.readString());
				item.status = CacheItem.Status.valueOf(source.readString());
				item.progress = source.readInt();
				item.filePath = source.readString();
				item.cached = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
