/*
 * Holds one catalogue entry parsed from an API JSON object and carries it between Android
 * components as a Parcelable. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Screenshots cross the Parcel as one ';'-joined string. formatSize
 * turns byte counts into MB or KB text for display.
 */
package com.velvevo.essential.apps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppItem implements Parcelable, Comparable {
	public static final Parcelable.Creator<AppItem> CREATOR = new Parcelable.Creator() {
		@Override
		public final Object createFromParcel(Parcel source) {
			return new AppItem(source);
		}

		@Override
		public final Object[] newArray(int count) {
			return new AppItem[count];
		}
	};

	protected final String id;
	protected final String packageName;
	protected final String version;
	protected final int versionCode;
	protected final int size;
	protected final String hash;
	protected final String appName;
	protected final String imageUrl;
	protected final String description;
	protected final boolean recommended;
	protected final boolean vendorOnly;
	protected final String extraLink;
	protected final int priority;
	protected final String fullDescription;
	protected String[] screenshots;

	/**
	 * Keys read with get* are required and throw JSONException when absent. version, descr_full
	 * and extralink become empty strings when missing, prio defaults to 10, and recommended and
	 * lgonly count as true only when they equal 1.
	 */
	public AppItem(JSONObject json) throws JSONException {
		id = json.getString("id");
		packageName = json.getString("packagename");
		version = json.optString("version");
		versionCode = json.getInt("versionCode");
		size = json.getInt("size");
		hash = json.getString("hash");
		appName = json.getString("app_name");
		imageUrl = json.getString("urlImage");
		description = json.getString("descr_app");
		fullDescription = json.optString("descr_full");
		priority = json.optInt("prio", 10);
		recommended = (json.optInt("recommended", 0) == 1);
		vendorOnly = (json.optInt("lgonly", 0) == 1);
		extraLink = json.optString("extralink");
		JSONArray arrayOfScreenshots = json.optJSONArray("screens");
		// A missing or empty screens array leaves screenshots null, so getScreenshots can return
		// null.
		if ((arrayOfScreenshots == null) || (arrayOfScreenshots.length() <= 0))
			return;
		screenshots = new String[arrayOfScreenshots.length()];
		for (int i = 0; i < arrayOfScreenshots.length(); i++)
			screenshots[i] = arrayOfScreenshots.getString(i);
	}

	private AppItem(Parcel parcel) {
		id = parcel.readString();
		packageName = parcel.readString();
		version = parcel.readString();
		versionCode = parcel.readInt();
		size = parcel.readInt();
		hash = parcel.readString();
		appName = parcel.readString();
		imageUrl = parcel.readString();
		description = parcel.readString();
		recommended = (parcel.readInt() == 1);
		vendorOnly = (parcel.readInt() == 1);
		extraLink = parcel.readString();
		priority = parcel.readInt();
		fullDescription = parcel.readString();
		// writeToParcel always writes this string, and it is empty when there are no screenshots.
		// An empty string leaves screenshots null, and split drops the empty piece after the final
		// ';', so "a;b;" gives [a, b].
		final String screens = parcel.readString();
		if (!TextUtils.isEmpty(screens))
			screenshots = screens.split(";");
	}

	public static String formatSize(long bytes, boolean withUnit,
			long scaleBytes) {
		if (bytes == 0L)
			return "0";
		// bytes gives the value and scaleBytes picks the unit. Example: 5242880 bytes with the
		// same scale gives "5.0 MB". 51200 bytes is about 0.049 MB, which is below 0.1, so the
		// result is 51200 / 1024 = "50.0 KB".
		double value = bytes / 1048576.0D;
		String unit = " MB";

		// Values whose scale is below 0.1 MB are shown in KB.
		if (scaleBytes / 1048576.0D < 0.1D) {
			value = bytes / 1024.0D;
			unit = " KB";
		}

		// The result has one decimal place and uses the default locale's decimal separator, so
		// some locales show a comma.
		String number = String.format(Locale.getDefault(), "%.1f", new Object[] { Double.valueOf(value) });

		StringBuilder sb = new StringBuilder(number);
		if (withUnit)
			sb.append(unit);
		return sb.toString();
	}

	public final String getId() {
		return id;
	}

	public final String getVersion() {
		return version;
	}

	public final int getVersionCode() {
		return versionCode;
	}

	@Override
	public final int compareTo(Object other) {
		AppItem item = (AppItem) other;
		if ((item != null)
				&& (TextUtils.equals(item.packageName, packageName)))
			return versionCode > item.versionCode ? 1 : 0;
		return -1;
	}

	public final int getSize() {
		return size;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	public final String getHash() {
		return hash;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final String getDescription() {
		// Prefers the full description and falls back to the short one when descr_full was missing
		// or empty.
		if (!(TextUtils.isEmpty(fullDescription)))
			return fullDescription;
		return description;
	}

	public final String getAppName() {
		return appName;
	}

	public final String getShortDescription() {
		return description;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getSizeText() {
		// The size serves as its own scale, so apps below 0.1 MB (104858 bytes) show in KB.
		return formatSize(size, true, size);
	}

	public final String[] getScreenshots() {
		return screenshots;
	}

	public final boolean isRecommended() {
		return recommended;
	}

	public final boolean isVendorOnly() {
		return vendorOnly;
	}

	public final String getExtraLink() {
		return extraLink;
	}

	public final int getPriority() {
		return priority;
	}

	@Override
	public final String toString() {
		return "Item " + packageName + " " + size + " " + appName + " " + hash
				+ " " + id + " ";
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(packageName);
		parcel.writeString(version);
		parcel.writeInt(versionCode);
		parcel.writeInt(size);
		parcel.writeString(hash);
		parcel.writeString(appName);
		parcel.writeString(imageUrl);
		parcel.writeString(description);
		parcel.writeInt(recommended ? 1 : 0);
		parcel.writeInt(vendorOnly ? 1 : 0);
		parcel.writeString(extraLink);
		parcel.writeInt(priority);
		parcel.writeString(fullDescription);
		// Each screenshot is followed by ';', the last one included, so a screenshot string that
		// contains ';' comes back split into extra entries.
		StringBuilder screens = new StringBuilder();
		if (screenshots != null) {
			for (int i = 0; i < screenshots.length; i++) {
				screens.append(screenshots[i]);
				screens.append(";");
			}
		}
		parcel.writeString(screens.toString());
	}
}
