package com.norsavio.alidalfiiraqi;

/**
 * Callback to deactivate the progress dialog and to display the station info in the absence of a real TrackInfo instance.
 * 
 */
final class Audio198049EmptyTrackInfoRunnable implements Runnable {

	final Audio198049 owner;
	final AudioItem item;

	Audio198049EmptyTrackInfoRunnable(Audio198049 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		// Sets the same fields as the track info callback but always leaves the artist, album and
		// year blank.
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.clearPendingRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
