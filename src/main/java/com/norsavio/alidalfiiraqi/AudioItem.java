package com.norsavio.alidalfiiraqi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a clip bundled in the playlist's asset folder, a remote file or a
 * live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, as named by a screen's track_types array.
	 */
	public enum Source {
		// A clip in the playlist's asset folder
		ASSET,
		// A file on a server
		REMOTE,
		// A live stream
		STREAM,
		// A playlist file (M3U or PLS) on a server; its entries become the tracks
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * The kind a track_types value names; an empty or unknown value goes by the url.
		 */
		static Source fromType(String type, String url) {
			if (type != null) {
				for (Source s : values()) {
					if (s.name().equalsIgnoreCase(type.trim())) {
						return s;
					}
				}
			}
			// Matching ignores case and surrounding spaces, so " stream " gives STREAM. With no
			// match, PLAYLIST and STREAM are never chosen; only REMOTE or ASSET can come from the
			// url.
			return url != null && url.contains("://") ? REMOTE : ASSET;
		}
	}

	/**
	 * It is an ASSET with an empty url, so isDownloadable is false for it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String url;
	public String title;
	public String description;
	public Source source;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * The item that stands for no track; it is the same as no real track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isLocalAsset() {
		return source == Source.ASSET;
	}

	/**
	 * A remote file or a live stream: played from its url.
	 */
	public boolean isRemote() {
		// PLAYLIST is not counted here, so isDownloadable is false for it too.
		return source == Source.REMOTE || source == Source.STREAM;
	}

	/**
	 * Can be fetched over HTTP into the cache.
	 */
	public boolean isDownloadable() {
		return isRemote() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other) {
		// Only source and url are compared; title and the other fields are ignored. A null url
		// never matches.
		return other != null && source == other.source && url != null && url.equals(other.url);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Two nulls count as the same track; a single null does not.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// The source is sent by its name, so renaming a Source constant stops valueOf from
		// restoring parcels written before the change.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
