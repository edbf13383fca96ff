package com.norsavio.alidalfiiraqi;

/**
 * Shows the info dialog for a track with no lookup data, using only the item's title and
 * description.
 */
final class Audio198050ShowUnknownTrackRunnable implements Runnable {

	final Audio198050 activity;
	final AudioItem item;
	
	Audio198050ShowUnknownTrackRunnable(Audio198050 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same order as a successful lookup: drop dialog 3, stop sharing, then fill fields and
		// show dialog 2.
		activity.removeDialog(3);
		activity._stopSharingTrackInfo();
		activity._trackInfoAnimationOn();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity._shareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

};
