package com.normeria.mpokorahitz;

final class Audio616430$16 implements MetadataFetchTask.TrackLoadListener {
    final Audio616430 activity;
    final AudioItem item;

    Audio616430$16(Audio616430 audio616430, AudioItem audioitem) {
        activity = audio616430;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackmetadata) {
    	activity.showTrackInfo(item, trackmetadata);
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
