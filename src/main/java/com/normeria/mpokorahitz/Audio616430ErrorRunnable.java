package com.normeria.mpokorahitz;

import android.widget.Toast;

final class Audio616430ErrorRunnable implements Runnable {
	final Audio616430 activity;

    Audio616430ErrorRunnable(Audio616430 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
