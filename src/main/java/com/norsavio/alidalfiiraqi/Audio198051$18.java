package com.norsavio.alidalfiiraqi;

final class Audio198051$18 implements Runnable {
    final Audio198051 outer;
    final AudioItem item;

    Audio198051$18(Audio198051 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingState();
        outer.hideProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views are refreshed before dialog 2 opens so it shows the new values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
