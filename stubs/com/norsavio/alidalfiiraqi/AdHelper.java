package com.norsavio.alidalfiiraqi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows nothing and loads nothing. The screens call it where the
 * ad service would put an ad into their ad area.
 */
final class AdHelper {

	private AdHelper() {
	}

	/** Where an ad would be loaded into the screen's ad area. */
	static void setup(Activity activity, LinearLayout adLayout) {
	}

	/** Where the ad would be loaded again after the screen restarts. */
	static void reset() {
	}
}
