/*
 * Receives a track-info lookup result for one audio item and moves it into the activity: it closes
 * dialog 3, stops the refresh animation, fills the track info fields, refreshes the list and shows
 * dialog 2.
 */
package com.norsavio.alidalfiiraqi;

final class Audio198050TrackInfoReceiver implements TrackInfoCallback {
	
	final Audio198050 activity;
	final AudioItem item;
	
	Audio198050TrackInfoReceiver(Audio198050 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(3);
			activity.stopRefreshAnimation();
			activity._trackInfoTitle = item.title;
			// A null result still opens dialog 2, with blank artist, album and year.
			if (trackInfo != null) {
				activity._trackInfoArtist = trackInfo.artist;
				activity._trackInfoAlbum = trackInfo.album;
				activity._trackInfoYear = trackInfo.year;
			} else {
				activity._trackInfoArtist = "";
				activity._trackInfoAlbum = "";
				activity._trackInfoYear = "";
			}
			activity._trackInfoShoutcast = "";
			activity._trackInfoDescription = item.description;
			// The list is refreshed only after all fields are set, so it shows the new values.
			activity.refreshList();
			activity._showingTrackInfo = true;
			activity.clearPendingRequest();
			activity.showDialog(2);
	}
}
