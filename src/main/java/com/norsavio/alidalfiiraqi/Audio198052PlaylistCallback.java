package com.norsavio.alidalfiiraqi;

/**
 * Track lookup callback: it keeps the failing page on two error codes and otherwise shows the
 * result.
 */
final class Audio198052PlaylistCallback implements DownloadInfoTask.PlaylistCallback {
	final Audio198052 audio;
	final AudioItem audioItem;

	Audio198052PlaylistCallback(Audio198052 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onPlaylistError(String url, int errorCode) {
		switch (errorCode) {
		// Only codes -3 and -1 keep the URL in lastFailedUrl; all other codes are ignored.
		case -3:
		case -1:
			// A later failure overwrites the url; nothing here clears it.
			audio.lastFailedUrl = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onPlaylistLoaded(LoadedPlaylist result) {
		// Passes the item given at construction, whichever track is current when the result
		// arrives.
		audio.showTrackInfo(audioItem, result);
	}
}
