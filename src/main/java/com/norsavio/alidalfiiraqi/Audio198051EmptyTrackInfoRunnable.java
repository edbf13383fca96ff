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
        outer.removeDialog(3);
        outer.clearPendingRequest();
        outer.stopRefreshing();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views are refreshed before dialog 2 opens so it shows the new values.
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
