package com.normeria.mpokorahitz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link IntentService} that writes the map registered with AudioCacheService under FILENAME
 * to that file of the app's files folder and broadcasts SAVED; CANCELLED when no map is
 * registered, ERROR when the file cannot be written. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.normeria.mpokorahitz.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.app_name))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "CANCELLED";
		if (map != null) {
			try {
				save(this, filename, map);
				result = "SAVED";
			} catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		Intent answer = new Intent("com.normeria.mpokorahitz.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/** Writes the map to the named file of the app's files folder, one writer at a time. */
	static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}
}
