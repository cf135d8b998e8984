/*
 * Holds an external subtitle's three strings and carries them across Parcel boundaries.
 * writeToParcel and the Parcel constructor must keep the same name, url, mimeType order, and
 * CREATOR is the entry Android uses to rebuild instances.
 */
package com.peldavo.nplayer.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An external subtitle of a MediaPlayerItem: display name, URL, and the MIME type (or language) given with it.
 */
public class SubtitleInfo implements Parcelable {

	private String name;
	private String url;
	private String mimeType;

	public SubtitleInfo(String name, String url, String mimeType) {
		this.name = name;
		this.url = url;
		this.mimeType = mimeType;
	}

	/**
	 * Reads in the order writeToParcel writes; changing one without the other mixes up the fields.
	 */
	protected SubtitleInfo(Parcel in) {
		name = in.readString();
		url = in.readString();
		mimeType = in.readString();
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(mimeType);
	}

	public static final Creator<SubtitleInfo> CREATOR = new Creator<SubtitleInfo>() {
		@Override
		public SubtitleInfo createFromParcel(Parcel in) {
			return new SubtitleInfo(in);
		}

		@Override
		public SubtitleInfo[] newArray(int size) {
			return new SubtitleInfo[size];
		}
	};
}
