package com.normeria.mpokorahitz;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Receives the local broadcasts with the given actions, as a screen does, and waits for them. */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new CopyOnWriteArrayList<>();

	Broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Runs the main looper until a broadcast of the action comes; drops it and those before it. */
	Intent await(String action) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < received.size(); i++) {
				if (received.get(i).getAction().equals(action)) {
					Intent intent = received.get(i);
					received.subList(0, i + 1).clear();
					return intent;
				}
			}
		}
		throw new AssertionError("No " + action + " among " + received);
	}
}
