package com.normeria.mpokorahitz;

import android.content.Context;

/**
 * The player settings; tracks are streamed, the only way this app offers.
 */
public final class PodcastPreferences {

	public static PlayerPreference getPlayerPreference(Context context) {
		return PlayerPreference.STREAM;
	}
}
