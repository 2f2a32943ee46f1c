package com.normeria.mpokorahitz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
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
 * Plays the system's part under Robolectric: each service it runs (the cache services, or all of
 * the app's) is created once when the app starts or binds it and gets every intent started for
 * it; other started intents are kept in {@link #others}. The cache service's own broadcasts are
 * kept in {@link #broadcasts}.
 */
final class StartedServices {

	private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(AudioCacheService.class,
			AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class, FileDownloader.class);

	static final List<Class<? extends Service>> ALL_SERVICES = Arrays.asList(AudioCacheService.class,
			AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class, FileDownloader.class,
			AudioService.class, SetRingtoneService.class, Audio616419_PlaylistManager.class,
			Audio616425_PlaylistManager.class, Audio616430_PlaylistManager.class);

	private final List<Class<? extends Service>> runs;

	static final String BROADCAST = "com.normeria.mpokorahitz.AudioCache.broadcast.";

	final Application app = RuntimeEnvironment.getApplication();

	final List<Intent> others = new ArrayList<>();

	final List<Intent> broadcasts = new ArrayList<>();

	private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();

	private int startId;

	private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();

	private Intent lastStarted;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	StartedServices() {
		this(CACHE_SERVICES);
	}

	/** Runs these services; the audio and cache services are also served to the app's binds. */
	StartedServices(List<Class<? extends Service>> runs) {
		this.runs = runs;
		if (runs.contains(AudioService.class)) {
			serveBind(AudioService.class, new Intent("com.normeria.mpokorahitz.audio.action.START", null, app, AudioService.class), true);
			serveBind(AudioService.class, new Intent("com.normeria.mpokorahitz.audio.action.PLAY", null, app, AudioService.class), false);
			serveBind(AudioCacheService.class, new Intent(app, AudioCacheService.class), true);
		}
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
		// Robolectric lists each bind as a start too: an intent used only to bind, or bound right
		// after it was started, is not started again.
		if (bindOnly.contains(new Intent.FilterComparison(intent)) || intent == lastStarted) {
			return;
		}
		lastStarted = intent;
		for (Class<? extends Service> type : runs) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				service(type, intent).onStartCommand(intent, 0, ++startId);
				return;
			}
		}
		others.add(intent);
	}

	private Service service(Class<? extends Service> type, Intent intent) {
		if (!running.containsKey(type)) {
			running.put(type, Robolectric.buildService(type, intent).create());
		}
		return running.get(type).get();
	}

	private void serveBind(Class<? extends Service> type, Intent intent, boolean onlyBinds) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type, intent).onBind(intent));
		if (onlyBinds) {
			bindOnly.add(new Intent.FilterComparison(intent));
		}
	}
}
