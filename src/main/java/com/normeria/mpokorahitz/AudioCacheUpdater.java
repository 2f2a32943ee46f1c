package com.normeria.mpokorahitz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * An {@link IntentService} that marks a finished download (KEY, its file PATH) as downloaded in
 * the cache file AUDIO_CACHE_FILENAME, which is not the cache service's current one, and saves
 * that file. It answers SAVED with the request's extras; CANCELLED when the file has neither a
 * registered map nor a file any more, ERROR when it cannot be read or written. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_SET_DOWNLOADED = "com.normeria.mpokorahitz.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.normeria.mpokorahitz.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.normeria.mpokorahitz.extra.KEY";
	private static final String EXTRA_PATH = "com.normeria.mpokorahitz.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.app_name))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = "CANCELLED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null && getFileStreamPath(filename).exists()) {
				map = AudioCacheLoader.load(this, filename);
				AudioCacheService.registerCacheMap(filename, map);
			}
			if (map != null) {
				map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.save(this, filename, map);
				result = "SAVED";
			}
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent answer = new Intent("com.normeria.mpokorahitz.AudioCacheUpdater.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
