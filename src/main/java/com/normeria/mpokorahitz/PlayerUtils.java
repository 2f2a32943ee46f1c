package com.normeria.mpokorahitz;

import android.content.Context;

/**
 * The player types a screen can name; the audio player (type 0) is the only one in this app.
 */
public final class PlayerUtils {

	public static int getDefaultIndex(Context context) {
		return 0;
	}

	/** The name shown as what is being listened to when no track can be named. */
	public static String getDefaultName(Context context, int index) {
		return context.getString(R.string.app_name);
	}
}
