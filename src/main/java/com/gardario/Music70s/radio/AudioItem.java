package com.gardario.Music70s.radio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, named by the station's track_types array
	 * ("stream", "playlist", "file" or "asset").
	 */
	public enum Type {
		/** A live Shoutcast-style stream. */
		STREAM,
		/** A .pls or .m3u URL whose entries are streams. */
		PLAYLIST,
		/** A plain audio file URL. */
		FILE,
		/** A file in the app's assets. */
		ASSET;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Type of(String trackType) {
			return valueOf(trackType.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String description;
	public String uri;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Returns an item that stands for no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Tells whether two items, either of which may be {@code null}, are the same track.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	/**
	 * Tells whether the other item is the same track (same URI and title).
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/**
	 * Tells whether this item is a file in the app's assets.
	 */
	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Tells whether this item is a file that can be downloaded and cached.
	 */
	public boolean isDownloadable() {
		return type == Type.FILE;
	}

	/**
	 * Tells whether this item's URI is a web address (anything but an asset).
	 */
	public boolean isRemote() {
		return type != Type.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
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
