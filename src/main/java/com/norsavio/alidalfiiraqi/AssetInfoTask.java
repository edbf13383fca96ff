package com.norsavio.alidalfiiraqi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a clip bundled in the assets, through its asset file descriptor, which it
 * closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MetadataTask.MetadataHolder> {

	/**
	 * Receives both outcomes. This class does not catch exceptions itself.
	 */
	private final MetadataTask.Callback callback;

	public AssetInfoTask(MetadataTask.Callback callback) {

		this.callback = callback;
	}

	@Override
	protected MetadataTask.MetadataHolder lookUp(AssetFileDescriptor afd) throws Exception {

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are passed because an asset's descriptor can point into a
			// larger file that holds other entries too. Reading from 0 would read the wrong bytes.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return MetadataTask.readTags(retriever);
		} finally {
			// Both release and close run even when setDataSource or readTags throws. The exception
			// still leaves lookUp afterwards.
			retriever.release();
			afd.close();
		}
	}

	@Override
	protected void onFound(MetadataTask.MetadataHolder holder) {

		callback.onMetadataLoaded(holder);
	}

	@Override
	protected void onFailed(Exception e) {

		callback.onMetadataFailed(e);
	}
}
