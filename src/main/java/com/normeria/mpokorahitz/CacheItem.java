package com.normeria.mpokorahitz;

/**
 * One entry of an audio cache map: the state of one URI and the file it was downloaded to.
 */
public class CacheItem {

	/** Where an item stands, in the cache and in playback. */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;

	/** True while the item's downloaded file is in the cache folder. */
	public boolean persistent;

	/** The name of the downloaded file in the cache folder. */
	public String filePath = "";

	public int progress;

	/** An item that is not in the cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
