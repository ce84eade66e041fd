/*
 * Wraps one process-wide SharedPreferences file that stores news ids as dash-joined strings, plus
 * two boolean flags. It keeps a read list capped at 30 ids and the latest news list. joinIds and
 * parseIds convert between int arrays and that string form, and every id reader or writer goes
 * through them.
 */
package com.velvevo.informer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class NewsPreferences {
	public SharedPreferences prefs;
	private static NewsPreferences instance;

	private NewsPreferences(Context context) {
		new StringBuilder("NewsPreferenceStorage context=").append(context);
		prefs = context.getSharedPreferences("com.velvevo.LGNewsUpdater", Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so concurrent first calls create one instance; later calls ignore their context
	 * and return that first instance.
	 */
	public synchronized static NewsPreferences getInstance(Context context) {
		new StringBuilder("getInstance context=").append(context);
		if (instance == null) {
			instance = new NewsPreferences(context);
		}
		return instance;
	}

	public static void deleteRecursively(File file) {
		if (file == null)
			return;
		new StringBuilder("deleting ").append(file.getAbsoluteFile());
		// Directories are descended into and the files found inside are deleted.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File childFile : files) {
				deleteRecursively(childFile);
			}
		} else {
			file.delete();
		}
	}

	private static String joinIds(int[] ids) {
		if (ids.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i : ids) {
			sb.append(i);
			sb.append('-');
		}
		// Drops the trailing dash, so [3, 7, 12] becomes "3-7-12".
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Splits on '-': "3-7-12" yields [3, 7, 12] and "" yields an empty list; a non-numeric piece
	 * throws NumberFormatException.
	 */
	private static ArrayList<Integer> parseIds(String idsStr) {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		int start = 0;
		int currentPos = 0;
		while (currentPos < idsStr.length()) {
			int end = idsStr.indexOf('-', currentPos + 1);
			if (end < 0)
				end = idsStr.length();
			int newsId = Integer.parseInt(idsStr.substring(start, end));
			ret.add(Integer.valueOf(newsId));
			currentPos = end;
			start = end + 1;
		}
		return ret;
	}

	public ArrayList<Integer> getReadList() {
		String readListStr = prefs.getString("PREFS_READ_LIST", "");
		return parseIds(readListStr);
	}

	public void markAsRead(int newsId) {
		ArrayList<Integer> readList = parseIds(prefs.getString("PREFS_READ_LIST", ""));
		if (readList.contains(newsId))
			return;

		readList.add(newsId);
		Collections.sort(readList);
		// The list is sorted first, so when a 31st id is added the smallest id is dropped, keeping
		// the 30 highest.
		if (readList.size() > 30) {
			readList.remove(0);
		}

		int[] ids = new int[readList.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = readList.get(i);
		}
		String readListStr = joinIds(ids);
		prefs.edit().putString("PREFS_READ_LIST", readListStr).apply();
	}

	public ArrayList<Integer> getNewsList() {
		String newsListStr = prefs.getString("PREFS_NEWS_LIST", "");
		// Unlike getReadList, this returns null rather than an empty list when nothing is stored.
		if (TextUtils.isEmpty(newsListStr))
			return null;

		return parseIds(newsListStr);
	}

	public void saveNewsList(NewsItem[] newsList) {
		// An empty array leaves the previously stored list in place.
		if (newsList.length == 0)
			return;

		int[] ids = new int[newsList.length];
		for (int i = 0;i < ids.length;i++) {
			// Ids are narrowed from long to int to fit joinIds.
			ids[i] = (int)newsList[i].newsId;
		}
		String newsListStr = joinIds(ids);
		prefs.edit().putString("PREFS_NEWS_LIST", newsListStr).apply();
	}

	public boolean isAutorunOnBoot() {
		new StringBuilder("getAutorunOnBoot = ").append(prefs.getBoolean("PREFS_AUTORUN_BOOT", true));
		// Defaults to true when the key was never written.
		return prefs.getBoolean("PREFS_AUTORUN_BOOT", true);
	}

	public void setWorkManagerStarted(boolean isStarted) {
		prefs.edit().putBoolean("INFORMER_WRKMNGR_STARTED", isStarted).apply();
	}
}
