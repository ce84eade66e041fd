// Stand-in for Google Analytics' GoogleAnalytics, written from its callers in this project:
// getInstance, enableAutoActivityReports, setDryRun and one shared tracker. Nothing is sent
// anywhere.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /** Dry run flag, kept only. */
    private boolean dryRun;

    private Tracker tracker;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here, while the library builds its singleton from the given context.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Automatic activity reports are not made: nothing to do. */
    public void enableAutoActivityReports(Application application) {
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * The one shared tracker, made on first use. Not the real API, which makes trackers with
     * newTracker(tracking id or configuration resource).
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
