package com.normeria.mpokorahitz;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track: title, artist, album and year, each "" when the track has none.
 */
public class TrackInfo {

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags that the retriever finds in the source it was given. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
