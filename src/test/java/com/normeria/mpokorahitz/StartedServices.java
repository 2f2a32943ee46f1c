package com.normeria.mpokorahitz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the cache services under Robolectric: each cache service that the
 * app starts is created once and gets every intent started for it; other started intents are
 * kept in {@link #others}. The cache service's own broadcasts are kept in {@link #broadcasts}.
 */
final class StartedServices {

	private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(AudioCacheService.class,
			AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class, FileDownloader.class);

	static final String BROADCAST = "com.normeria.mpokorahitz.AudioCache.broadcast.";

	final Application app = RuntimeEnvironment.getApplication();

	final List<Intent> others = new ArrayList<>();

	final List<Intent> broadcasts = new ArrayList<>();

	private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();

	private int startId;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	StartedServices() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"SAVED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** Starts the cache service with the given action, as the screens do, and returns it. */
	AudioCacheService startCache(Intent intent) {
		app.startService(intent);
		runUntil(() -> get(AudioCacheService.class) != null);
		return get(AudioCacheService.class);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type);
		return controller != null ? (T) controller.get() : null;
	}

	boolean sent(String name) {
		return count(name) > 0;
	}

	int count(String name) {
		int count = 0;
		for (Intent intent : broadcasts) {
			count += (BROADCAST + name).equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	/** Delivers started intents and main-thread work, letting time pass, until done holds. */
	void runUntil(BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1000);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
				start(next);
			}
		}
	}

	/** Destroys the running service of the type, as the system does when it is stopped. */
	void stop(Class<? extends Service> type) {
		running.remove(type).destroy();
	}

	void stopAll() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void start(Intent intent) {
		for (Class<? extends Service> type : CACHE_SERVICES) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				if (!running.containsKey(type)) {
					running.put(type, Robolectric.buildService(type, intent).create());
				}
				running.get(type).get().onStartCommand(intent, 0, ++startId);
				return;
			}
		}
		others.add(intent);
	}
}
