package com.norsavio.alidalfiiraqi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file through the media stack's metadata retriever.
 */
public class MetadataTask extends TrackInfoTask<String, MetadataTask.MetadataHolder> {

	public interface Callback {

		void onMetadataLoaded(MetadataHolder holder);

		void onMetadataFailed(Exception e);
	}

	/**
	 * The tags read from a file.
	 */
	public static class MetadataHolder extends TrackInfo {
	}

	private final Callback callback;

	public MetadataTask(Callback callback) {

		this.callback = callback;
	}

	@Override
	protected MetadataHolder lookUp(String url) throws Exception {

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers form is the one that takes a network address.
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		} finally {
			// Released even when setDataSource throws.
			retriever.release();
		}
	}

	/**
	 * Takes a retriever whose data source is already set and does not release it.
	 */
	static MetadataHolder readTags(MediaMetadataRetriever retriever) {

		MetadataHolder holder = new MetadataHolder();
		// extractMetadata gives null for a tag the file lacks, so any of these fields may be null.
		holder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		holder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		holder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		holder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return holder;
	}

	@Override
	protected void onFound(MetadataHolder holder) {

		callback.onMetadataLoaded(holder);
	}

	@Override
	protected void onFailed(Exception e) {

		callback.onMetadataFailed(e);
	}
}
