package com.normeria.mpokorahitz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads one file at a time over HTTP. Each download request is
 * answered by DOWNLOADING, PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR, as local
 * broadcasts that carry the request's extras. A CANCEL request is taken on the main thread, so
 * it reaches a running download, which stops at its next read, and the queued ones.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.normeria.mpokorahitz.FileDownloader.action.CANCEL";

	private static final String BROADCAST_PREFIX = "com.normeria.mpokorahitz.FileDownloader.broadcast.";

	private static final String EXTRA_FROM_URI = "com.normeria.mpokorahitz.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.normeria.mpokorahitz.extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = "com.normeria.mpokorahitz.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.normeria.mpokorahitz.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.normeria.mpokorahitz.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.normeria.mpokorahitz.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.normeria.mpokorahitz.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.normeria.mpokorahitz.extra.ERROR_MESSAGE";

	/** Bytes read between two PROGRESS broadcasts. */
	private static final int PROGRESS_STEP = 64 * 1024;

	/** The time of the latest cancel request of each URI; the requests made until then are cancelled. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// the cancel request is handled in onStartCommand
		if (request == null || request.getAction() != null
				|| request.getStringExtra(EXTRA_FROM_URI) == null || request.getStringExtra(EXTRA_TO_PATH) == null) {
			return;
		}
		File file = new File(request.getStringExtra(EXTRA_TO_PATH));
		File part = new File(file.getPath() + ".part");
		Intent result;
		try {
			if (download(request, part)) {
				if (!part.renameTo(file)) {
					throw new IOException("Unable to write " + file);
				}
				result = broadcast("DOWNLOADED", request);
			} else {
				result = broadcast("CANCELLED", request);
			}
		} catch (IOException e) {
			result = broadcast(isCancelled(request) ? "CANCELLED" : "ERROR", request);
			result.putExtra(EXTRA_ERROR_MESSAGE, request.getStringExtra(EXTRA_FROM_URI) + ": " + e.getMessage());
		} finally {
			part.delete();
		}
		broadcastManager.sendBroadcast(result);
	}

	/** Downloads the request's URI into the file; false if the request was cancelled. */
	private boolean download(Intent request, File file) throws IOException {
		if (isCancelled(request)) {
			return false;
		}
		broadcastManager.sendBroadcast(broadcast("DOWNLOADING", request));
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
		try {
			if (request.getStringExtra(EXTRA_ACCEPT_HEADER) != null) {
				connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
			}
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable type " + type);
			}
			long total = connection.getContentLengthLong();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					if (isCancelled(request)) {
						return false;
					}
					out.write(buffer, 0, count);
					if ((done + count) / PROGRESS_STEP > done / PROGRESS_STEP) {
						sendProgress(request, done + count, total);
					}
					done += count;
				}
			}
			sendProgress(request, done, total);
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
	}

	private void sendProgress(Intent request, long done, long total) {
		Intent progress = broadcast("PROGRESS", request);
		progress.putExtra(EXTRA_PROGRESS_BYTES, done);
		progress.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(progress);
	}

	/** A broadcast of the given name that carries the request's extras. */
	private static Intent broadcast(String name, Intent request) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
