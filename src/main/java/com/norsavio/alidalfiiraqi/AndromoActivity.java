package com.norsavio.alidalfiiraqi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: applies the theme, has the screen set its layout, sets the toolbar up
 * and hands its colours to the screen, and navigates up to a parent screen when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Finds the first of a screen's parent screens that this app declares.
	 */
	public static class ParentNavigator {

		/**
		 * True when the screen names a parent this app can start. Only the "material" style, up
		 * through the toolbar, navigates.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			// Both parts must hold. Any other style string never navigates. Each call repeats the
			// PackageManager lookup in findParent.
			return "material".equals(style) && findParent(activity) != null;
		}

		/**
		 * Tries the names in array order and returns the first one this package declares as an
		 * activity. Returns null for a null or empty array, or when none of the names resolves.
		 */
		ComponentName findParent(AndromoActivity activity) {
			String[] classNames = activity.getParentClassNamesArray();
			if (classNames != null) {
				PackageManager pm = activity.getPackageManager();
				for (String className : classNames) {
					ComponentName parent = new ComponentName(activity, className);
					try {
						// Flags 0 asks only whether the component exists. A name this app does not
						// declare throws NameNotFoundException instead of returning.
						pm.getActivityInfo(parent, 0);
						return parent;
					} catch (PackageManager.NameNotFoundException e) {
						// not declared: the next one is tried
					}
				}
			}
			// Reached for a null array as well as for a list where no name resolved.
			return null;
		}
	}

	/**
	 * Null when the toolbar is disabled or the layout has no R.id.toolbar view. onPostCreate then
	 * skips the colour setup, and onToolbarSwatchReady is not called.
	 */
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the window is built with it. The
		// NoActionBar variant is needed because AppCompat refuses setSupportActionBar when the
		// window decor already supplies an action bar.
		setTheme(isToolbarEnabled() ? R.style.AppTheme_NoActionBar : R.style.AppTheme);
		super.onCreate(savedInstanceState);
		// The toolbar lookup below depends on this layout, so the subclass must set a layout that
		// contains R.id.toolbar if it enables the toolbar.
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		// Without a toolbar this is the theme's own action bar, which may be null.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// This only sets the starting state. onCreateOptionsMenu can turn the arrow on later,
			// but never off.
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the screen's onCreate, so the views it adds to its layout are there
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// -1 stands for "no plain colour", as for a drawable or a missing background. An
			// opaque white colour is 0xFFFFFFFF, which is also -1 as an int, so it reads the same
			// as no colour.
			int backgroundColor = (background instanceof ColorDrawable) ? ((ColorDrawable)background).getColor() : -1;
			// The title colour is the primary colour of the theme named by the toolbar_theme
			// attribute, not the toolbar's own text colour.
			int titleColor = ThemeHelper.getPrimaryColor(
				ThemeHelper.getThemeById(this, ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme)));
			toolbar.setTitleTextColor(titleColor);
			// Window.setStatusBarColor exists from API 21, hence the version check. The subclass
			// must also ask for it, and the toolbar must have a real colour.
			if (getHandleCustomWindowColor() && backgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(backgroundColor);
			}
			// Runs only when a toolbar was found, so a subclass without one never receives the
			// colours.
			onToolbarSwatchReady(backgroundColor, titleColor);
		}
	}

	/**
	 * Puts the menu the screen inflated in place; showUp also shows the up arrow when the screen
	 * has no reachable parent.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showUp) {
		ActionBar actionBar = getSupportActionBar();
		// Only ever enables the arrow. With showUp false, the state chosen in onCreate stays.
		if (showUp && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The result is the framework default for the menu, which the caller returns as its own.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Reachability is checked first, so findParent runs only for the "material" style.
			ComponentName parent = isParentReachable() ? new ParentNavigator().findParent(this) : null;
			if (parent != null) {
				Intent up = new Intent().setComponent(parent);
				// With CLEAR_TOP and SINGLE_TOP, an existing parent instance in the task is
				// brought forward and the screens above it are removed, instead of a new copy
				// being stacked.
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(up);
			}
			// Finishes even when no parent was found, so up then behaves like closing the screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Without an action bar the title falls back to the activity title.
	 */
	public void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** The toolbar's background colour (-1 when it has none) and its title colour. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int titleTextColor);

	/**
	 * Read twice in onCreate, once for the theme and once for the toolbar lookup, so it must
	 * return the same value both times.
	 */
	protected abstract boolean isToolbarEnabled();

	/** True: the status bar takes the toolbar's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** True: the screen shows the up arrow whether or not a parent is reachable. */
	protected abstract boolean isDetailActivity();

	/**
	 * Decides both the initial up arrow and whether up starts a parent screen.
	 */
	protected abstract boolean isParentReachable();

	/** The class names of the screens this screen navigates up to, first reachable one wins. */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Called alongside user actions; its value is not used here.
	 */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
