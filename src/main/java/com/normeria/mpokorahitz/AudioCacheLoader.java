package com.normeria.mpokorahitz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link IntentService} that reads the cache file FILENAME of the app's files folder into a
 * new map, registers that map with AudioCacheService under the file's name and then broadcasts
 * LOADED; else FILE_NOT_FOUND or ERROR. The answer carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.normeria.mpokorahitz.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.registerCacheMap(filename, load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent answer = new Intent("com.normeria.mpokorahitz.AudioCacheLoader.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/** Reads the named cache file of the app's files folder into a new map. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (InputStream in = context.openFileInput(filename)) {
			map.readFrom(in);
		}
		return map;
	}
}
