/*
 * Process-wide map from package name to AppEntry, which bundles an app's icon, download Info and
 * AppItem. The single instance lives in Holder and is created when Holder is first used. getEntry
 * returns null for an unknown package, and callers handle that.
 */
package com.velvevo.essential.activity;

import android.graphics.Bitmap;

import com.velvevo.essential.apps.AppItem;
import com.velvevo.updater.downloader.Info;

import java.util.HashMap;

public final class AppRegistry {
    HashMap<String, AppEntry> entries;

    private AppRegistry() {
        this.entries = new HashMap<String, AppEntry>();
    }
    
    AppRegistry(final byte ignored) {
        this();
    }
    
    public final AppEntry getEntry(final String packageName) {
        return this.entries.get(packageName);
    }

    public static final class AppEntry {
        Bitmap icon;
        Info info;
        AppItem app;

        private AppEntry(final AppItem app) {
            this.app = app;
        }
        
        AppEntry(final AppItem appItem, final byte ignored) {
            this(appItem);
        }
    }
    
    static final class Holder
    {
        /**
         * The JVM initializes Holder once, on first access, so every caller shares this map.
         */
        public static final AppRegistry instance;
        
        static {
            instance = new AppRegistry((byte)0);
        }
    }
}
