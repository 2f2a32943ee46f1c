package com.normeria.mpokorahitz;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens: lays out the content, titles the action bar and applies the
 * control colours once the screen has built its views.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether an ad network is in use. There is no ad service in this app, so a screen
	 * that names "none" shows no ads.
	 */
	public static class AdHelper {
		public boolean isEnabled(Context context, String adNetwork) {
			return !"none".equals(adNetwork);
		}
	}

	/** Colours the control bar; -1 leaves the theme's colour. */
	protected abstract void applyControlColors(int accentColor, int primaryDarkColor);

	public abstract String[] getActivityClasses();

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	protected abstract boolean isAdEnabled();

	/** Sets the screen's content view. */
	protected abstract void setContentLayout();

	/** The base shows no ads of its own; screens add theirs after calling this. */
	public void refreshAds() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the screen's onCreate, once its control bar has been inflated.
		applyControlColors(-1, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isAdEnabled()) {
			refreshAds();
		}
	}

	protected void initToolbar(int titleResId) {
		setTitle(titleResId);
	}

	protected boolean finishOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
