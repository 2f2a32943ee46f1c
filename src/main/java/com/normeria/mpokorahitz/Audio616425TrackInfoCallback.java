package com.normeria.mpokorahitz;

final class Audio616425TrackInfoCallback implements TrackInfoCallback {
	
	Audio616425TrackInfoCallback(Audio616425 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
		owner.removeDialog(Audio616425.GET_TRACK_INFO_DIALOG);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked rather than left from the last
		// track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset is reset only after the fields are set, and dialog 2 opens last so it
		// sees them.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.play();
		owner.showDialog(Audio616425.TRACK_INFO_DIALOG);
	}
	
	final Audio616425 owner;
	
	final AudioItem item;
}
