/*
 * Bridges playlist downloads for one item to its owner: a loaded playlist goes on to the track
 * info request, and two error codes record the failing URL.
 */
package com.norsavio.alidalfiiraqi;

final class Audio198049PlaylistCallback implements DownloadInfoTask.PlaylistCallback {

	final Audio198049 owner;
	final AudioItem item;

	Audio198049PlaylistCallback(Audio198049 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onPlaylistLoaded(LoadedPlaylist lp) {

		owner.callTrackInfoTask(item, lp);
	}

	@Override
	public final void onPlaylistError(String url, int errorCode) {

		switch (errorCode) {
			case -3:
			case -1:
				owner.lastFailedUrl = url;
				break;
		}
	}
}
