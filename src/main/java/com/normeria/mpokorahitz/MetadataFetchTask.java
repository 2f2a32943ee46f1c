package com.normeria.mpokorahitz;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a station's SHOUTcast status page, /7.html on the host and port of its stream URL,
 * off the main thread and hands what it says to a {@link TrackLoadListener}.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {

	/** Told on the main thread how the fetch went. */
	public interface TrackLoadListener {

		void onTrackLoaded(TrackMetadata metadata);

		/**
		 * Called before {@link #onTrackLoaded} is given {@link TrackMetadata#empty()}.
		 * @param url the station's URL
		 * @param code {@link MetadataFetchTask#ERROR_BAD_PAGE} or {@link MetadataFetchTask#ERROR_NO_CONNECTION}
		 */
		void onLoadError(String url, int code);
	}

	/** The status page could not be read as a status line. */
	static final int ERROR_BAD_PAGE = -1;

	/** The station could not be reached. */
	static final int ERROR_NO_CONNECTION = -3;

	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final TrackLoadListener listener;

	private String url;

	private int error;

	public MetadataFetchTask(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A SHOUTcast server streams audio to players and sends the status page to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			TrackMetadata metadata = null;
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				metadata = parse(read(connection));
			}
			if (metadata == null) {
				error = ERROR_BAD_PAGE;
			}
			return metadata;
		} catch (IOException e) {
			error = ERROR_NO_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			listener.onLoadError(url, error);
			metadata = TrackMetadata.empty();
		}
		listener.onTrackLoaded(metadata);
	}

	private static String read(HttpURLConnection connection) throws IOException {
		StringBuilder page = new StringBuilder();
		char[] buffer = new char[1024];
		try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			for (int n; (n = reader.read(buffer)) != -1; ) {
				page.append(buffer, 0, n);
			}
		}
		return page.toString();
	}

	/**
	 * Reads a status page whose body is "current,status,peak,max,unique,bitrate,title". The title
	 * may hold commas or be left out.
	 * @return null when the page holds no such line
	 */
	static TrackMetadata parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		String[] fields = body.group(1).trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields.length == 7 ? fields[6] : "");
	}
}
