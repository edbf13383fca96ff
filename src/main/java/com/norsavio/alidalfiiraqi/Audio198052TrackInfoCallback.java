/*
 * Handles the reply to a track info request for one item: it closes the progress dialog and
 * refresh action, fills the activity's track info fields from the item and the returned info,
 * refreshes the list and opens the track info dialog.
 */
package com.norsavio.alidalfiiraqi;

final class Audio198052TrackInfoCallback implements TrackInfoCallback {
	final Audio198052 audio;
	final AudioItem audioItem;

	Audio198052TrackInfoCallback(Audio198052 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio198052.DIALOG_GETTING_INFO);
		audio.hideRefreshAction();
		audio.trackInfoTitle = audioItem.title;
		// A null reply leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.refreshList();
		// The flag is set before clearPendingRequest, which may depend on it.
		audio.showingTrackInfo = true;
		audio.clearPendingRequest();
		audio.showDialog(Audio198052.DIALOG_TRACK_INFO);
	}
}
