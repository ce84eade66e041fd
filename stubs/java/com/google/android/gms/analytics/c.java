// Stand-in for the analytics service's exception reporter, written from its callers in this
// project: an uncaught-exception handler that sends the description made by its formatter b as
// a hit, keeps it in lastReport and hands the crash to the previous handler.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class c implements Thread.UncaughtExceptionHandler {
    private final h tracker;
    private final Thread.UncaughtExceptionHandler previous;

    /** The formatter; the default one writes the exception's class and message. */
    public b b = new b() {
        @Override
        public String a(String threadName, Throwable t) {
            return t.getClass().getName() + ": " + t.getMessage() + " (Thread: " + threadName + ")";
        }
    };

    /** The last report sent. */
    public volatile String lastReport;

    public c(h tracker, Thread.UncaughtExceptionHandler previous) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final String report = b.a(thread.getName(), throwable);
        lastReport = report;
        if (tracker != null) {
            final Map<String, String> hit = new HashMap<>();
            hit.put("description", report);
            tracker.a(hit);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
