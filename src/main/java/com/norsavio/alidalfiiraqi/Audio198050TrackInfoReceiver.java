package com.norsavio.alidalfiiraqi;

/**
 * Fills the activity's track info fields from a lookup and opens the info dialog.
 */
final class Audio198050TrackInfoReceiver implements TrackInfoCallback {
	
	final Audio198050 activity;
	final AudioItem item;
	
	Audio198050TrackInfoReceiver(Audio198050 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			// The dialog with ID 3 is removed before showing dialog 2, so both are never shown
			// together.
			activity.removeDialog(3);
			activity._stopSharingTrackInfo();
			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				// A null lookup still shows the dialog, with title and description from the item
				// and empty other fields.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// Sharing is restarted only after all fields are set, so it uses the new values.
			activity._shareTrackInfo();
			activity.showingTrackInfo = true;
			activity._trackInfoAnimationOn();
			activity.showDialog(2);
	}
}
