package com.normeria.mpokorahitz;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An {@link IntentService} that copies a track into the shared Ringtones, Notifications or Alarms
 * folder, registers it with MediaStore and makes it the default sound of that type. The result is
 * sent as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.normeria.mpokorahitz.SetRingtoneService.";

	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	private static final String BROADCAST_ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		if (intent != null) {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			try {
				set = item != null && setAsSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			} catch (IOException | RuntimeException e) {
				// Any failure, such as a missing asset or no right to change settings, is sent as ERROR.
			}
		}
		Intent result = new Intent(set ? BROADCAST_ACTION_RINGTONE_SET : BROADCAST_ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the item's audio into the public folder for the type and makes it that type's default
	 * sound; false if MediaStore did not take it.
	 */
	private boolean setAsSound(AudioItem item, String folder, int type) throws IOException {
		String source = item.uri;
		InputStream in;
		if (item.isAsset()) {
			// Asset paths are relative to the playlist folder when it is set.
			if (folder != null && !"".equals(folder)) {
				source = folder + "/" + source;
			}
			in = getAssets().open(source);
		} else {
			// A track downloaded to the audio cache is copied from there.
			AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
			if (cache != null && cache.isDownloaded(source) && new File(cache.getPath(source)).exists()) {
				in = new FileInputStream(cache.getPath(source));
			} else {
				in = new URL(source).openStream();
			}
		}
		File file;
		try {
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
					? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			file = new File(dir, Uri.parse(source).getLastPathSegment());
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
