package com.norsavio.alidalfiiraqi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from the screen's theme attributes.
 */
final class ThemeHelper {

	private ThemeHelper() {
	}

	/** The colour a colour attribute of the context's theme holds, 0 when it holds none. */
	static int resolveThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Only a colour value counts: a reference or a dimension would return its data as a
		// meaningless colour.
		if (context.getTheme().resolveAttribute(attr, value, true) &&
			value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return 0;
	}

	/** The style a reference attribute of the context's theme names (the toolbar's theme), 0 when none. */
	static int resolveToolbarTheme(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			// With references resolved, resourceId is the style the attribute finally names.
			return value.resourceId;
		}
		return 0;
	}

	/** The context's theme with the style applied over it. */
	static Resources.Theme getThemeById(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		// newTheme() starts empty; copying the context's theme first lets the style layer over it
		// rather than replace it.
		theme.setTo(context.getTheme());
		if (themeId != 0) {
			// force=true lets the style's values win over those already set.
			theme.applyStyle(themeId, true);
		}
		return theme;
	}

	/** The theme's primary text colour: what shows on the toolbar. */
	static int getPrimaryColor(Resources.Theme theme) {
		return textColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The theme's secondary text colour, a dimmed active colour when it has none. */
	static int getContrastColor(Resources.Theme theme, int activeColor) {
		// Keeps the RGB and sets alpha to half: 0xff2196f3 becomes 0x802196f3.
		int dimmed = (activeColor & 0x00ffffff) | 0x80000000;
		return textColor(theme, android.R.attr.textColorSecondary, dimmed);
	}

	private static int textColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			// The array goes back to the pool even when getColor throws.
			a.recycle();
		}
	}
}
