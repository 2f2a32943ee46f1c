package com.normeria.mpokorahitz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio comes from and what it is called.
 */
public class AudioItem implements Parcelable {

	/** Where a track's audio comes from; the names are the track types of the resource arrays. */
	public enum Source {
		ASSET, URL, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		/** The source for a track type such as "asset", "url", "live" or "playlist"; an unknown type is a URL. */
		static Source of(String type) {
			for (Source source : values()) {
				if (source.name().equalsIgnoreCase(type)) {
					return source;
				}
			}
			return URL;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

	public String title;
	public String uri;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String description;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The placeholder that matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	/** Only files on the web can be downloaded to the cache. */
	public boolean isDownloadable() {
		return source == Source.URL;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A web address means something to others, so it is shown and shared with the title. */
	public boolean isShowUri() {
		return source == Source.URL || source == Source.LIVE;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
