/*
 * Describes one app download (source URL, package, target file name, size and versionCode) plus a
 * progress percentage that starts at -1 and is the only field that changes after construction. It
 * travels between components as a Parcelable, so writeToParcel and the Parcel constructor must
 * write and read the six fields in the same order. compareTo ranks infos by package name alone, so
 * two infos for one package rank equal whatever their other fields hold.
 */
package com.velvevo.updater.downloader;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One app to download: where from, which package, where to, how big and which versionCode.
 * Two infos of the same package compare as equal.
 */
public final class Info implements Parcelable, Comparable<Info> {
	public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
		@Override
		public Info createFromParcel(Parcel source) {
			return new Info(source);
		}

		@Override
		public Info[] newArray(int size) {
			return new Info[size];
		}
	};

	private final String mUrl;
	public final String mPackageName;
	private final String mFileName;
	private final int mSize;
	private final int mVersionCode;
	/**
	 * Stays -1 until setPercentDownload is first called; it is parcelled too, so a copy keeps the
	 * progress reached so far.
	 */
	private int mPercentDownload = -1;

	public Info(String url, String packageName, String fileName, int size, int versionCode) {
		mUrl = url;
		mPackageName = packageName;
		mFileName = fileName;
		mSize = size;
		mVersionCode = versionCode;
	}

	private Info(Parcel src) {
		mUrl = src.readString();
		mPackageName = src.readString();
		mFileName = src.readString();
		mSize = src.readInt();
		mVersionCode = src.readInt();
		mPercentDownload = src.readInt();
	}

	public String getUrl() {
		return mUrl;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getSize() {
		return mSize;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	/**
	 * Synchronized, like the setter, so a percentage written on one thread is seen by a reader on
	 * another.
	 */
	public synchronized int getPercentDownload() {
		return mPercentDownload;
	}

	public synchronized void setPercentDownload(int percent) {
		mPercentDownload = percent;
	}

	@Override
	public int compareTo(Info other) {
		// A null argument ranks after this info.
		if (other == null) {
			return -1;
		}
		if (TextUtils.equals(mPackageName, other.mPackageName)) {
			return 0;
		}
		// String.valueOf turns a null package name into the text "null", so a single null name
		// compares as that word; two null names already returned 0 above.
		return String.valueOf(mPackageName).compareTo(String.valueOf(other.mPackageName));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUrl);
		dest.writeString(mPackageName);
		dest.writeString(mFileName);
		dest.writeInt(mSize);
		dest.writeInt(mVersionCode);
		dest.writeInt(mPercentDownload);
	}

	@Override
	public String toString() {
		return "Info " + mPackageName + " " + mVersionCode + " " + mSize + " " + mPercentDownload + "% " + mFileName;
	}
}
