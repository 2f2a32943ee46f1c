package com.normeria.mpokorahitz;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, its play order and the modes AudioService plays
 * it by. Built by {@link Expander}, saved and read back by {@link Loader}. AudioService and the
 * screens share these objects on the main thread.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why the list moves on: the user asked for the next track, or a track played to its end. */
	public enum AdvanceType {
		MANUAL, TRACK_END
	}

	/** How a list came to be: AUTOMATIC lists are made from a screen's resource arrays. */
	public enum PlaylistType {
		AUTOMATIC
	}

	public String id;
	public String name;
	public String description;
	public String genre;
	public String creator;
	public String options;
	public String artist;
	public String album;
	public String year;
	public String artwork;
	/** Asset folder of the list's `asset` tracks; null or empty when they lie at the top of assets/. */
	public String folder;
	/** The screen the list belongs to. */
	public String className;
	public PlaylistType type;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/** True when the arrays hold a `playlist` (M3U) entry, which expanding replaces by its tracks. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.of(types[i]) == AudioItem.Source.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are shared with AudioService, which changes them on the main thread; comparing or
	 * copying them elsewhere would race it.
	 */
	public static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are shared on the main thread only");
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The track at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The current track's index, -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** True for the current track while it is being played or is paused. */
	public boolean isActiveItem(int index) {
		return index == currentIndex && playerState != AudioService.PlayerState.Stopped;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Two objects are the same playlist when they carry the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	public boolean isSameInstance(Playlist other) {
		return other == this;
	}

	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves to the track that plays next. At a track's end ONE_TRACK plays it again, and at the
	 * list's end repeat OFF stops (false); otherwise the list starts over, in a new order when
	 * shuffled.
	 */
	public boolean next(AdvanceType advanceType) {
		if (items.isEmpty()) {
			return false;
		}
		boolean trackEnd = advanceType == AdvanceType.TRACK_END;
		if (trackEnd && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (trackEnd && repeatMode == RepeatMode.OFF) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			AudioItem last = getCurrentItem();
			Collections.shuffle(items);
			// The track just heard does not open the new round.
			if (items.get(0) == last) {
				Collections.swap(items, 0, items.size() - 1);
			}
		}
		currentIndex = 0;
		return true;
	}

	/** Moves to the track before; from the first track to the last. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		return true;
	}

	/**
	 * Builds a playlist from a screen's resource arrays or from a manager's copy of a list, fetching
	 * each `playlist` (M3U) entry over HTTP into its tracks.
	 */
	public static class Expander {
		private static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String name;
		public String description;
		public String genre;
		public String creator;
		public String options;
		public String artist;
		public String album;
		public String year;
		public String artwork;
		public String className;
		public PlaylistType type;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		/** A list for the given screen. */
		public Expander(Context context) {
			className = context.getClass().getName();
		}

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four parallel resource arrays. */
		public Expander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds the tracks of four parallel arrays; a `playlist` entry is fetched and replaced by its
		 * tracks. An entry that cannot be fetched fails the whole list: build() then gives null.
		 */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Source source = AudioItem.Source.of(types[i]);
					if (source == AudioItem.Source.PLAYLIST) {
						items.addAll(readM3u(files[i], descriptions[i]));
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
					}
				}
			} catch (IOException | RuntimeException e) {
				// A fetch that cancel() breaks off may end in either, depending on the HTTP client.
				failed = true;
			} finally {
				finished = true;
			}
			return this;
		}

		/** The entries of an M3U file as `url` tracks, titled by their #EXTINF lines. */
		private List<AudioItem> readM3u(String location, String description) throws IOException {
			URL url = new URL(location);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(TIMEOUT_MILLIS);
			c.setReadTimeout(TIMEOUT_MILLIS);
			connection = c;
			List<AudioItem> entries = new ArrayList<>();
			try {
				if (cancelled) {
					throw new IOException("Cancelled");
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				String title = null;
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						entries.add(new AudioItem(new URL(url, line).toString(), title != null ? title : line,
								description, AudioItem.Source.URL));
						title = null;
					}
				}
			} finally {
				connection = null;
				c.disconnect();
			}
			return entries;
		}

		/** Stops a running expansion, breaking off a fetch under way. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		/** The playlist, or null when an entry could not be fetched or the expansion was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.genre = genre;
			playlist.creator = creator;
			playlist.options = options;
			playlist.artist = artist;
			playlist.album = album;
			playlist.year = year;
			playlist.artwork = artwork;
			playlist.className = className;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Writes a playlist to a JSON file in the app's files folder and reads it back with the time it
	 * was saved.
	 */
	public static class Loader {

		public enum LoaderState {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file read or written was saved, in epoch milliseconds. */
		public long savedAtMillis;
		private Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads a saved playlist; a missing file throws FileNotFoundException. */
		public void readFile(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			boolean done = false;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1 && state != LoaderState.CANCELLED; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				if (state == LoaderState.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				savedAtMillis = json.getLong("savedAtMillis");
				playlist = fromJson(json);
				done = true;
			} catch (JSONException e) {
				throw new IOException("Not a playlist file: " + filename, e);
			} finally {
				if (state != LoaderState.CANCELLED) {
					state = done ? LoaderState.DONE : LoaderState.FAILED;
				}
			}
		}

		/** Writes the playlist, stamped with the time now. */
		public void writeFile(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			boolean done = false;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				savedAtMillis = System.currentTimeMillis();
				JSONObject json = toJson(playlist);
				json.put("savedAtMillis", savedAtMillis);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				done = true;
			} catch (JSONException e) {
				throw new IOException("Playlist not written: " + filename, e);
			} finally {
				if (state != LoaderState.CANCELLED) {
					state = done ? LoaderState.DONE : LoaderState.FAILED;
				}
			}
		}

		/** The playlist read by readFile. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("source", item.source.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("description", playlist.description).put("genre", playlist.genre)
					.put("creator", playlist.creator).put("options", playlist.options).put("artist", playlist.artist)
					.put("album", playlist.album).put("year", playlist.year).put("artwork", playlist.artwork)
					.put("folder", playlist.folder).put("className", playlist.className)
					.put("type", playlist.type != null ? playlist.type.name() : null)
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
				item.artist = track.optString("artist");
				item.album = track.optString("album");
				item.year = track.optString("year");
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.description = json.optString("description", null);
			playlist.genre = json.optString("genre", null);
			playlist.creator = json.optString("creator", null);
			playlist.options = json.optString("options", null);
			playlist.artist = json.optString("artist", null);
			playlist.album = json.optString("album", null);
			playlist.year = json.optString("year", null);
			playlist.artwork = json.optString("artwork", null);
			playlist.folder = json.optString("folder", null);
			playlist.className = json.optString("className", null);
			playlist.type = json.has("type") ? PlaylistType.valueOf(json.getString("type")) : null;
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			return playlist;
		}
	}
}
