package com.normeria.mpokorahitz;

final class Audio616425TrackLoadListener implements MetadataFetchTask.TrackLoadListener {

	Audio616425TrackLoadListener(Audio616425 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata metadata) {
		// Forwards loaded metadata to the owner together with the item it was requested for.
		owner.showTrackInfo(item, metadata); 
	}
	
	@Override
	public final void onLoadError(String url, int code) {
		// Only these two codes mark the station's URL as the last bad one; other error codes are
		// ignored.
		if (code == MetadataFetchTask.ERROR_NO_CONNECTION || code == MetadataFetchTask.ERROR_BAD_PAGE) {
			owner.lastBadUrl = url;
		}
	}

	final Audio616425 owner;
	final AudioItem item;
}
