package com.normeria.mpokorahitz;

final class Audio616430TrackLoadListener implements MetadataFetchTask.TrackLoadListener {
    final Audio616430 activity;
    final AudioItem item;

    Audio616430TrackLoadListener(Audio616430 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
    	activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Keep the station's URL only for these two error codes
        switch(code) {
        // For any other error code the URL is dropped and lastBadUrl keeps its previous
        // value.
        case MetadataFetchTask.ERROR_NO_CONNECTION: 
        case MetadataFetchTask.ERROR_BAD_PAGE: 
            activity.lastBadUrl = url;
            break;
        }
    }
}
