package com.normeria.mpokorahitz;

final class Audio616419TrackLoadListener implements MetadataFetchTask.TrackLoadListener {

	Audio616419TrackLoadListener(Audio616419 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata metadata) {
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

	final Audio616419 owner;
	final AudioItem item;
}
