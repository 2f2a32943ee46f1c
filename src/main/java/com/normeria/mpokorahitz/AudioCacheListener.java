package com.normeria.mpokorahitz;

/**
 * Something that follows an audio cache.
 */
public interface AudioCacheListener {

	/** Told each time the state of a cache item is set. */
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
