package com.norsavio.alidalfiiraqi;

/**
 * Takes a track's tags once they are known; null when there are none.
 */
public interface TrackInfoCallback {

	/**
	 * ti is null when the track has no tags, so implementations must check it.
	 */
	void onTrackInfo(TrackInfo ti);
}
