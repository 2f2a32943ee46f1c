package com.normeria.mpokorahitz;

final class Audio616425TrackLoadListener implements MetadataFetchTask.TrackLoadListener {

	Audio616425TrackLoadListener(Audio616425 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata tl) {
		// Forwards loaded metadata to the owner together with the item it was requested for.
		owner.showTrackInfo(item, tl); 
	}
	
	@Override
	public final void onLoadError(String badHtml, int httpResult) {
		// Only results -3 and -1 keep the returned page on the owner; other error codes are
		// ignored.
		if (httpResult == -3 || httpResult == -1) {
			owner.lastBadHtml = badHtml;
		}
	}

	final Audio616425 owner;
	final AudioItem item;
}
