package com.normeria.mpokorahitz;

final class Audio616430$17 implements TrackInfoCallback {
	final Audio616430 activity;
    final AudioItem item;

    Audio616430$17(Audio616430 audio616430, AudioItem audioitem) {
        activity = audio616430;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before showing dialog 2, so the two are never shown together.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year instead of stale
        // values.
        if (trackinfo != null) {
        	activity.trackInfoArtist = trackinfo.artist;
        	activity.trackInfoAlbum = trackinfo.album;
        	activity.trackInfoYear = trackinfo.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        
        // Always clear any previous shoutcast title
        activity.trackInfoShoutcast = "";
        
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        // The layout is set after binding here, whereas the Runnable variant sets it before
        // binding.
        activity.setTrackInfoLayout();
        activity.showDialog(2);
    }
}
