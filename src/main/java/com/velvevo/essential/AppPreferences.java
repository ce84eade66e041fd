/*
 * Keeps the app's persisted settings in one private SharedPreferences file named after the
 * package. One process-wide instance is created on the first getInstance call and reused
 * afterwards. saveAppList stores PackageVersion strings under list_packages, while saveVersions
 * and getVersions write and read space-separated pairs under list_versions, so the two keys use
 * different formats. Writes go through apply, so they return before the data reaches disk.
 */
package com.velvevo.essential;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.velvevo.essential.apps.AppItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class AppPreferences {
  public SharedPreferences prefs;
  private static AppPreferences instance = null;

  /**
   * The instance is built once, and later calls return it even when they pass another Context; the
   * lock stops two threads from building two instances.
   */
  public static synchronized AppPreferences getInstance(Context context) {
    new StringBuilder("getInstance context=").append(context);
    if (instance == null)
      instance = new AppPreferences(context);
    return instance;
  }

  private AppPreferences(Context context) {
    new StringBuilder("NewsPreferenceStorage context=").append(context);
    prefs = context.getSharedPreferences("prefs_" + context.getPackageName(), Context.MODE_PRIVATE);
  }

  /**
   * Returns true only when the secure setting reads exactly 1; any other value gives false, and so
   * does a missing setting, whose exception is only printed.
   */
  public static boolean isNonMarketAppsAllowed(ContentResolver contentResolver){
	  try {
		if(Settings.Secure.getInt(contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS) == 1)
			  return true;
	} catch (Settings.SettingNotFoundException e) {
		e.printStackTrace();
	}
	  return false;
  }
  
  public static void openSecuritySettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		context.startActivity(intent);
	}
  
  public final synchronized void saveAppList(ArrayList<AppItem> appItems) {
    SharedPreferences.Editor editor = prefs.edit();
    final String packages;
    // A null or empty list stores an empty string instead of removing the key.
    if ((appItems == null) || (appItems.size() == 0))
      packages = "";
    else {
      StringBuilder builder = new StringBuilder();
      Iterator<AppItem> iterator = appItems.iterator();

      while (iterator.hasNext()) {
    	  AppItem item = iterator.next();
        // Each entry is the package name and version code joined by a newline, and entries are
        // joined by ';'. For example, items (a, 3) and (b, 7) give a, newline, 3;b, newline, 7.
        builder.append(new PackageVersion(item.getPackageName(), item.getVersionCode()).toString());
        builder.append(";");
      }
      // Removes the ';' left after the last entry; the list is non-empty here, so the builder
      // holds at least that character.
      builder.delete(builder.length() - 1, builder.length());
      new StringBuilder().append(builder);
      packages = builder.toString();
    }
    editor.putString("list_packages", packages);
    editor.apply();
  }

  public final void setWorkManagerStarted(boolean started) {
    prefs.edit().putBoolean("APPCLUB_WRKMNGER_STARTED", started).apply();
  }

  public final synchronized boolean isNotificationsEnabled() {
    return prefs.getBoolean("notif", true);
  }

  public static final class PackageVersion {
    public final String packageName;
    public final int versionCode;

    PackageVersion(String name, int code) {
      packageName = name;
      versionCode = code;
    }

    /**
     * Reverses toString: the text after the newline must parse as an int, or parseInt throws, and
     * text with no newline leaves too few parts.
     */
    public PackageVersion(String encoded) {
      String[] parts = encoded.split("\n");
      packageName = parts[0];
      versionCode = Integer.parseInt(parts[1]);
    }

    @Override
    public final String toString() {
      return packageName + "\n" + versionCode;
    }
  }

  /**
   * Reads list_versions into a map from package name to version code: "com.a 12;com.b 3" gives
   * {com.a=12, com.b=3}. Entries that do not split into exactly two parts on a space are skipped,
   * but a non-numeric second part makes parseInt throw.
   */
  public final HashMap<String, Integer> getVersions() {
    HashMap versions = new HashMap();
    String stored = prefs.getString("list_versions", null);
    if (stored != null) {
      String[] entries = stored.split(";");
      if (entries.length > 0) {
        for (int i = 0; i < entries.length; i++) {
          String[] parts = entries[i].split(" ");
          if (parts.length == 2)
            versions.put(parts[0], Integer.parseInt(parts[1]));
        }
      }
    }
    return versions;
  }

  // Stored as "package versionCode" pairs separated by ';'.
  public final synchronized void saveVersions(ArrayList<AppItem> appItems) {
    // appItems must not be null. An empty list stores an empty string; getVersions splits it into
    // one empty entry, skips that entry and returns an empty map.
    StringBuilder stringBuilder = new StringBuilder();
    Iterator<AppItem> iterator = appItems.iterator();
    while (iterator.hasNext()) {
    	AppItem item = iterator.next();
   
      stringBuilder.append(item.getPackageName());
      stringBuilder.append(" ");
      stringBuilder.append(item.getVersionCode());
      stringBuilder.append(";");
    }
    if (stringBuilder.length() > 0)
      stringBuilder.deleteCharAt(stringBuilder.length() - 1);
    prefs.edit().putString("list_versions", stringBuilder.toString()).apply();
  }

  public final synchronized void setNotificationsEnabled(boolean enabled) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("notif", enabled);
    editor.apply();
  }
}
