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
    public final void onLoadError(String s, int errorCode) {
        // Keep the response text only for these two error codes
        switch(errorCode) {
        // For any other error code the response text is dropped and lastBadHtml keeps its previous
        // value.
        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
