/*
 * Forwards a loaded playlist for one item to the activity's showTrackInfo, and on an error records
 * the failing URL.
 */
package com.norsavio.alidalfiiraqi;

final class Audio198050TrackResultListener implements DownloadInfoTask.PlaylistCallback {

	final Audio198050 activity;
	final AudioItem item;
	
	Audio198050TrackResultListener(Audio198050 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onPlaylistLoaded(LoadedPlaylist result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onPlaylistError(String url, int reason) {
		// Only reasons -3 and -1 set the URL; any other reason is ignored.
		switch (reason) {
		case -3:
		case -1:
			// Remember the track that failed
			activity._lastFailedTrackUrl = url;
			break;
		default:
			break;
		}
	}

};
