/*
 * Receives looked-up track info and copies it, together with the item's title and description,
 * into the activity's track-info fields. It then removes dialog 3 and shows dialog 2. A null
 * result blanks artist, album and year instead of keeping an earlier track's values.
 */
package com.normeria.mpokorahitz;

final class Audio616430TrackInfoCallback implements TrackInfoCallback {
	final Audio616430 activity;
    final AudioItem item;

    Audio616430TrackInfoCallback(Audio616430 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        // For example, a lookup that returns null still shows the item's title and description,
        // with empty artist, album and year.
        if (info != null) {
        	activity.trackInfoArtist = info.artist;
        	activity.trackInfoAlbum = info.album;
        	activity.trackInfoYear = info.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        
        // Always clear any previous shoutcast title
        activity.trackInfoShoutcast = "";
        
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The layout is set after the scroll reset here, whereas the Runnable variant sets it
        // first.
        activity.setTrackInfoLayout();
        activity.showDialog(2);
    }
}
