package com.normeria.mpokorahitz;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI. Its methods lock the map, because the cache
 * service, the saver, the updater and the screens' tasks use it from different threads.
 */
public class AudioCacheMap {

	/** Told when the map deletes a downloaded file itself. */
	public interface DeleteListener {
		void onDeleted(String key, String filePath, boolean deleted);
	}

	/** A map that stands for no cache; the cache service replaces it before use. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder of the downloaded files; the cache service sets it when it is created. */
	static volatile String directory = "";

	public volatile DeleteListener deleteListener;

	public volatile AudioCacheListener.StatusCallback statusCallback;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** Sets the state of the key, adding the key if it is new, and tells the status callback. */
	public void setStatus(String key, CacheItem.CacheState status) {
		synchronized (this) {
			item(key).state = status;
		}
		AudioCacheListener.StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(key, status);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		if (items.containsKey(key)) {
			items.get(key).persistent = downloaded;
		}
	}

	public synchronized boolean isDownloaded(String key) {
		return getItem(key).persistent;
	}

	public synchronized void setProgress(String key, int progress) {
		if (items.containsKey(key)) {
			items.get(key).progress = progress;
		}
	}

	/** Sets the name of the key's file in the cache folder, adding the key if it is new. */
	public synchronized void setFileName(String key, String fileName) {
		item(key).filePath = fileName;
	}

	/** The full path of the key's file, or "" when the key has no file. */
	public synchronized String getPath(String key) {
		String fileName = getItem(key).filePath;
		return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
	}

	public String getDirectory() {
		return directory;
	}

	/** A file name that differs for each key and ends with the last segment of the key's path. */
	public String createFileName(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		return Integer.toHexString(key.hashCode()) + "_" + (name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/** The key's item, or an empty item when the key is not in the map. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/** Adds the other map's items; where both hold a key, the other map's item is kept. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> added;
		synchronized (other) {
			added = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(added);
		}
	}

	/** Writes the items in the form readFrom reads. */
	public synchronized void writeTo(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().state.name());
			out.writeBoolean(entry.getValue().persistent);
			out.writeUTF(entry.getValue().filePath);
		}
		out.flush();
	}

	/** Adds the items that writeTo wrote. */
	public synchronized void readFrom(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = item(in.readUTF());
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.persistent = in.readBoolean();
			item.filePath = in.readUTF();
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
