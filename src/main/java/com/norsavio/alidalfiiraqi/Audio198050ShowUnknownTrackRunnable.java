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
		// Same order as a successful lookup: drop dialog 3, stop the refresh spinner, then fill
		// fields and show dialog 2.
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.clearPendingRequest();
		activity._trackInfoTitle = item.title;
		activity._trackInfoArtist = "";
		activity._trackInfoAlbum = "";
		activity._trackInfoYear = "";
		activity._trackInfoShoutcast = "";
		activity._trackInfoDescription = item.description;
		activity.refreshList();
		activity._showingTrackInfo = true;
		activity.showDialog(2);
	}

};
