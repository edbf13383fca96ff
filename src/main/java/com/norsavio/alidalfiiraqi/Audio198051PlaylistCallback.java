/*
 * Callback for the playlist fetched during a track-info request. A loaded playlist goes with the
 * item to showTrackInfo.
 */
package com.norsavio.alidalfiiraqi;

final class Audio198051PlaylistCallback implements DownloadInfoTask.PlaylistCallback {
    final Audio198051 outer;
    final AudioItem item;

    Audio198051PlaylistCallback(Audio198051 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onPlaylistLoaded(LoadedPlaylist result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onPlaylistError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in lastFailedUrl; -2 and any other code leave it
        // unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastFailedUrl = url;
                return;
            case -2:
            default:
                return;
        }
    }
}
