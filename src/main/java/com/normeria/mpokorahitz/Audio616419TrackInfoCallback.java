package com.normeria.mpokorahitz;

final class Audio616419TrackInfoCallback implements TrackInfoCallback {
	
	Audio616419TrackInfoCallback(Audio616419 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
		owner.removeDialog(Audio616419.DIALOG_GET_TRACK_INFO);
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
		owner.showDialog(Audio616419.DIALOG_TRACK_INFO);
	}
	
	final Audio616419 owner;
	
	final AudioItem item;
}
