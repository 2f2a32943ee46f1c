/*
 * Runnable that swaps the owner's get-track-info dialog for its track-info dialog. It starts
 * playback first, then fills the shown fields from the item's title and description, with artist,
 * album, year and shoutcast blanked.
 */
package com.normeria.mpokorahitz;

final class Audio616425ShowInfoRunnable implements Runnable {
	
	Audio616425ShowInfoRunnable(Audio616425 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio616425.GET_TRACK_INFO_DIALOG);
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
		
		owner.showDialog(Audio616425.TRACK_INFO_DIALOG);
	}
	
	final Audio616425 owner;
	
	final AudioItem item;
}
