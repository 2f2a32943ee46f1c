/*
 * Runs SetRingtoneService on one intent and checks what it leaves behind: the sound copied into
 * the public folder for its type, a MediaStore row for it, the system default for that type and
 * the local broadcast it sends. A provider under the media authority records the inserted rows.
 * setAsSound registers a receiver, runs the service on the test thread and drains the main looper
 * so its broadcasts arrive.
 */
package com.normeria.mpokorahitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix shared by the service's actions and extras; both the receiver's filter and the
	 * request intent build on it.
	 */
	private static final String PREFIX = "com.normeria.mpokorahitz.SetRingtoneService.";

	/** The device's part: MediaStore keeps the inserted rows and answers their MIME type. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Inserted rows in order; the id a row's URI carries is its position plus one, so the
		 * first insert gets id 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Reads the MIME type back from the row the URI's id names, e.g. id 1 maps to
			// rows.get(0); an id not inserted here throws.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered under the media authority, so MediaStore URIs resolve to it; JUnit makes a new
	 * test instance for each test, so rows start empty each time.
	 */
	private final MediaStoreProvider mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();

	/** Runs the service as the screens start it and returns the broadcasts it sent. */
	private List<String> setAsSound(AudioItem item, int type) {
		final List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work synchronously on this thread.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers through the main looper, so the receiver sees the
		// broadcasts only after the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistering keeps this receiver from collecting the broadcasts of later calls.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return received;
	}

	@Test
	public void assetBecomesTheDefaultNotificationSound() {
		// Only one broadcast, RINGTONE_SET, may arrive; an ERROR sent alongside it would fail the
		// list comparison.
		assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), setAsSound(asset("audio616419_1.wav"), RingtoneManager.TYPE_NOTIFICATION));

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "audio616419_1.wav");
		assertEquals(new File("src/main/assets/audio616419_1.wav").length(), file.length());
		assertEquals(file.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Boolean.TRUE, mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// The default URI carries id 1 because this was the first row inserted into the provider.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	private static AudioItem asset(String uri) {
		return new AudioItem(uri, "Bell", "", AudioItem.Source.ASSET);
	}

	@Test
	public void downloadedTrackIsCopiedFromTheCache() throws Exception {
		String url = "http://127.0.0.1:9/song.wav";
		// Set before the map builds paths, so getPath places the cached file under the app's cache
		// directory.
		AudioCacheMap.directory = app.getCacheDir().getPath();
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFileName(url, "song.wav");
		cache.setDownloaded(url, true);
		// Three known bytes stand for the download; the copied alarm file must have exactly this
		// length.
		Files.write(new File(cache.getPath(url)).toPath(), new byte[] {1, 2, 3});
		// The service finds the cache through this name; registering null in finally keeps the map
		// out of other tests.
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		try {
			assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), setAsSound(new AudioItem(url, "Song", "", AudioItem.Source.URL), RingtoneManager.TYPE_ALARM));
		} finally {
			AudioCacheService.registerCacheMap("audio_cache.dat", null);
		}
		// The copy takes the cache entry's file name and lands in the Alarms folder for
		// TYPE_ALARM.
		assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.wav").length());
	}

	@Test
	public void missingAssetSendsError() {
		assertEquals(Arrays.asList(PREFIX + "ERROR"), setAsSound(asset("missing.wav"), RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
