package com.mivorio.dev540217.app696646;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset path (relative to the playlist's folder), the URL of a
 * remote file or the URL of a live stream, as type says.
 */
public class AudioItem implements Parcelable {
	/** Kind of track, parsed from the section's track_types array (see parse). */
	public enum Type {
		/** Inside the APK assets under the playlist's folder. */
		ASSET,
		/** A remote file that can be downloaded and cached. */
		FILE,
		/** A live stream: never downloaded, has server metadata. */
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * "asset" and "expandable" (an asset track of a playlist kept by its manager, see
		 * Playlist.isExpandable) are ASSET, "file" is FILE, "stream" is STREAM.
		 */
		static Type parse(String type) {
			if ("stream".equals(type))
				return STREAM;
			if ("file".equals(type))
				return FILE;
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder with no location: it is the same as no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		return type == Type.FILE;
	}

	/** Remote tracks show their URL in share and now-playing texts. */
	public boolean showsUrl() {
		return type == Type.FILE || type == Type.STREAM;
	}

	/** Same location and kind; an item without a location matches nothing. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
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
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString((type != null) ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = (type != null) ? Type.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
