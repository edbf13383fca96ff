package com.norsavio.alidalfiiraqi;

/**
 * Success handler for the track info download task: fills in the track info fields and shows the info dialog.
 * 
 */
final class Audio198049TrackInfoCallback implements TrackInfoCallback {

	final Audio198049 owner;
	final AudioItem item;

	Audio198049TrackInfoCallback(Audio198049 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {

		// Dialog 3 is taken down before the info dialog, 2, is shown, with blanks filled in when
		// no track info came back.
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		// The flag and the pending-request reset come before showDialog, so the dialog sees the
		// new state.
		owner.showingTrackInfo = true;
		owner.clearPendingRequest();
		owner.showDialog(2);
	}
}
