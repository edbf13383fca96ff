package com.norsavio.alidalfiiraqi;

/**
 * Forwards track lookup results to the activity.
 */
final class Audio198051$16 implements DownloadInfoTask.ResultListener {
    final Audio198051 outer;
    final AudioItem item;

    Audio198051$16(Audio198051 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String html, int trackResult) {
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
