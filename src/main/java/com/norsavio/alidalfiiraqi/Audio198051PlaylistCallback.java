package com.norsavio.alidalfiiraqi;

/**
 * Forwards track lookup results to the activity.
 */
final class Audio198051PlaylistCallback implements DownloadInfoTask.PlaylistCallback {
    final Audio198051 outer;
    final AudioItem item;

    Audio198051PlaylistCallback(Audio198051 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onPlaylistLoaded(LoadedPlaylist trackResult) {
        outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onPlaylistError(String html, int trackResult) {
        // Codes -3 and -1 keep the returned HTML; -2 and any other code are ignored.
        switch (trackResult) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
