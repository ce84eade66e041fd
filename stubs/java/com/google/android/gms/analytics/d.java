// Stand-in for the analytics service's entry object, written from its callers in this project:
// a(Context) the instance, a(Application), field c, c() the tracker. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class d {
    private static d instance;

    /** Dry run flag, kept only. */
    public boolean c;

    private h tracker;

    private d() {
    }

    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    /** Automatic activity reports are not made: nothing to do. */
    public void a(Application application) {
    }

    /** The tracker. */
    public synchronized h c() {
        if (tracker == null) {
            tracker = new h();
        }
        return tracker;
    }
}
