package com.norsavio.alidalfiiraqi;

/**
 * Fallback when there is no track info: shows dialog 2 with only the title and description.
 */
final class Audio198052EmptyTrackInfoRunnable implements Runnable {
	final Audio198052 audio;
	final AudioItem audioItem;

	Audio198052EmptyTrackInfoRunnable(Audio198052 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio198052.DIALOG_GETTING_INFO);
		// The refresh action is hidden before any field changes.
		audio.hideRefreshAction();
		// Unlike Audio198052TrackInfoCallback, the pending request is cleared before the fields
		// are reset and before showingTrackInfo is set.
		audio.clearPendingRequest();
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		// Shoutcast is blanked along with artist, album and year, so nothing from an earlier
		// lookup remains.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio198052.DIALOG_TRACK_INFO);
	}
}
