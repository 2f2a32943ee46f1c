package com.normeria.mpokorahitz;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this app does not have: it shows no ad, and the screens'
 * ad area stays empty.
 */
public final class AdLoader {

	public static void show(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	public static void resume() {
	}
}
