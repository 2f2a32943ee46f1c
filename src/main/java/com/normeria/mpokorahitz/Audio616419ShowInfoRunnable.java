/*
 * Runnable that swaps the owner's get-track-info dialog for its track-info dialog. It starts
 * playback first, then fills the shown fields from the item's title and description, with artist,
 * album, year and shoutcast blanked.
 */
package com.normeria.mpokorahitz;

final class Audio616419ShowInfoRunnable implements Runnable {
	
	Audio616419ShowInfoRunnable(Audio616419 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio616419.DIALOG_GET_TRACK_INFO);
		owner.clearPendingTrackInfo();
		
		owner.play();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio616419.DIALOG_TRACK_INFO);
	}
	
	final Audio616419 owner;
	
	final AudioItem item;
}
