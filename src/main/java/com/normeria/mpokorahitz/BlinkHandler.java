/*
 * Repeats a toggle on the main looper: start() posts tick after 500 ms, tick runs the toggle and
 * reposts itself, and stop() removes the pending tick.
 */
package com.normeria.mpokorahitz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread twice a second until stopped.
 */
public final class BlinkHandler {

	private static final long PERIOD_MSECS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			toggle.run();
			handler.postDelayed(this, PERIOD_MSECS);
		}
	};

	public BlinkHandler(Runnable toggle) {
		this.toggle = toggle;
	}

	public void start() {
		// Removing first keeps a second start() from running two tick chains.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MSECS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
