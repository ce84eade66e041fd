// Stand-in for Google Analytics' Tracker, written from its callers in this project: send(Map)
// logs the hit and keeps it in the static list sent (the last 100 hits).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final int MAX_KEPT = 100;

    /** The hits sent, oldest first. */
    public static final List<Map<String, String>> sent =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** Sends a hit. */
    public void send(Map<String, String> hit) {
        Log.i("Analytics", String.valueOf(hit));
        synchronized (sent) {
            sent.add(new HashMap<>(hit));
            while (sent.size() > MAX_KEPT) {
                sent.remove(0);
            }
        }
    }
}
