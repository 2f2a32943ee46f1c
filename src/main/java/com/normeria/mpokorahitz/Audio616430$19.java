package com.normeria.mpokorahitz;

import android.widget.Toast;

final class Audio616430$19 implements Runnable {
	final Audio616430 activity;

    Audio616430$19(Audio616430 audio616430) {
        activity = audio616430;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay
        // over the message.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
