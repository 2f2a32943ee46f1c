/*
 * Fills the activity's track-info fields using only the item's title and description, blanks
 * artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.normeria.mpokorahitz;

final class Audio616430ShowInfoRunnable implements Runnable {
	final Audio616430 activity;
    final AudioItem item;

    Audio616430ShowInfoRunnable(Audio616430 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.setTrackInfoLayout();
        activity.trackInfoTitle = item.title;
        // No lookup happens on this path, so these fields are emptied rather than left holding an
        // earlier track's values.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
