/*
 * Runnable for the case where no track details were fetched. It closes the progress dialog, clears
 * the pending request and stops refreshing. It then shows the track-info dialog using only the
 * item's title and description, with the other fields blanked.
 */
package com.norsavio.alidalfiiraqi;

final class Audio198051EmptyTrackInfoRunnable implements Runnable {
    final Audio198051 outer;
    final AudioItem item;

    Audio198051EmptyTrackInfoRunnable(Audio198051 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio198051.DIALOG_GETTING_INFO);
        outer.clearPendingRequest();
        outer.stopRefreshing();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio198051.DIALOG_TRACK_INFO);
    }
}
