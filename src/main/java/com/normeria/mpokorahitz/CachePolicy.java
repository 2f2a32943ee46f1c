package com.normeria.mpokorahitz;

/**
 * The cache settings in their plainest form: the cache is on, a downloaded file stays valid and
 * queued downloads may start at any time.
 */
public final class CachePolicy {

	private CachePolicy() {
	}

	/** Whether files may be downloaded to and deleted from the cache. */
	public static boolean isEnabled() {
		return true;
	}

	/** Whether a downloaded file still counts as cached. */
	public static boolean isWifiEnabled() {
		return true;
	}

	/** Whether queued downloads may start now. */
	public static boolean isWifiConnected() {
		return true;
	}
}
