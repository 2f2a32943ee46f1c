/*
 * Runnable that removes the owner activity's get-track-info dialog and shows a long toast saying
 * the track info could not be fetched.
 */
package com.normeria.mpokorahitz;

import android.widget.Toast;

final class Audio616419ErrorRunnable implements Runnable {

	Audio616419ErrorRunnable(Audio616419 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio616419.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio616419 owner;
}
