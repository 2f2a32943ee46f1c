package com.normeria.mpokorahitz;

/**
 * Told on the main thread what a {@link AssetLoadTask} or {@link StreamLoadTask} read.
 */
public interface TrackInfoCallback {

	/** @param info the track's tags, or null when its source could not be read */
	void onTrackInfo(TrackInfo info);
}
