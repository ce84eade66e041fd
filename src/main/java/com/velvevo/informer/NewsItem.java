/*
 * Holds one news entry read from a JSON object, writes its data_html body to a file under a given
 * directory, and keeps only that file's path. That lets the item travel as a Parcelable without
 * carrying the HTML, and getFileUrl turns the stored path into a file URL for loading the saved
 * page.
 */
package com.velvevo.informer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class NewsItem implements Parcelable {
	public long newsId;
	public String title;
	public long date;
	private String filePath;

	public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {

		@Override
		public NewsItem createFromParcel(Parcel source) {
			return new NewsItem(source);
		}

		@Override
		public NewsItem[] newArray(int size) {
			return new NewsItem[size];
		}

	};

	/**
	 * Fields are read in the same order writeToParcel writes them; changing one side without the
	 * other corrupts every field after the change.
	 */
	private NewsItem(Parcel src) {
		newsId = src.readLong();
		title = src.readString();
		date = src.readLong();
		filePath = src.readString();
	}

	public NewsItem(String path, JSONObject json) throws IOException, JSONException {
		newsId = json.getLong("id");
		title = json.getString("title");
		// Scaled by 1000, so a JSON date of 1500000000 is stored as 1500000000000.
		date = json.getLong("date") * 1000;
		// The path is concatenated directly, so it must end with a separator: path "/x/" and id 7
		// give /x/data_html_7.html.
		filePath = path + "data_html_" + newsId + ".html";

		String html = json.getString("data_html");
		File f = null;
		FileOutputStream out = null;
		try {
			f = new File(path + "data_html_" + newsId + ".html");
			out = new FileOutputStream(f);
			// getBytes uses the platform default charset; a failed write propagates as
			// IOException, while a failure on close is ignored.
			out.write(html.getBytes());
			out.flush();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getFileUrl() {
		StringBuffer sb = new StringBuffer("file:/");
		sb.append("/");
		sb.append(filePath);
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(newsId);
		dest.writeString(title);
		dest.writeLong(date);
		dest.writeString(filePath);
	}
}
