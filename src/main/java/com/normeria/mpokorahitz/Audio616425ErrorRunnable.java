/*
 * Runnable that removes the owner activity's get-track-info dialog and shows a long toast saying
 * the track info could not be fetched.
 */
package com.normeria.mpokorahitz;

import android.widget.Toast;

final class Audio616425ErrorRunnable implements Runnable {

	Audio616425ErrorRunnable(Audio616425 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio616425.GET_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio616425 owner;
}
