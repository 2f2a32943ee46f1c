package com.normeria.mpokorahitz;

/**
 * What an internet radio station's SHOUTcast status page tells: its listeners, whether its source
 * is online, its bitrate and the song it plays.
 */
public class TrackMetadata {

	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the station's source is connected, else 0. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String streamTitle;

	/** The arguments are in the order of the status line. */
	TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** The one instance that stands for "no metadata"; compare with ==. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song the station plays, "" when it names none. */
	public String getStreamTitle() {
		return streamTitle;
	}
}
