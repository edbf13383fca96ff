/*
 * Fills the owner's track-info fields from the item and, when present, from the returned
 * TrackInfo, then refreshes the list and opens the track-info dialog. The progress dialog is
 * removed and the pending request cleared first.
 */
package com.norsavio.alidalfiiraqi;

final class Audio198051TrackInfoCallback implements TrackInfoCallback {
    final Audio198051 outer;
    final AudioItem item;

    Audio198051TrackInfoCallback(Audio198051 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audio198051.DIALOG_GETTING_INFO);
        outer.clearPendingRequest();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so that values from an earlier track are not shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.stopRefreshing();
        outer.showDialog(Audio198051.DIALOG_TRACK_INFO);
    }
}
