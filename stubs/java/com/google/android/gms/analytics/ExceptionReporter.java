// Stand-in for Google Analytics' ExceptionReporter, written from its callers in this project: an
// uncaught-exception handler that sends the description made by its ExceptionParser as a hit,
// keeps it in lastReport and hands the crash to the previous handler. Unlike the real one, it is
// made without a Context.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;

    /** The formatter; the default one writes the exception's class and message. */
    private ExceptionParser exceptionParser = new ExceptionParser() {
        @Override
        public String getDescription(String threadName, Throwable t) {
            // The library's default parser, StandardExceptionParser, words the description
            // differently from this class, message and thread format.
            return t.getClass().getName() + ": " + t.getMessage() + " (Thread: " + threadName + ")";
        }
    };

    /** The last report sent. */
    public volatile String lastReport;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous) {
        this.tracker = tracker;
        this.previous = previous;
    }

    public ExceptionParser getExceptionParser() {
        return exceptionParser;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final String report = exceptionParser.getDescription(thread.getName(), throwable);
        lastReport = report;
        if (tracker != null) {
            // The library's reporter sends an exception hit marked fatal, but this map holds only
            // an unprefixed description entry.
            final Map<String, String> hit = new HashMap<>();
            hit.put("description", report);
            tracker.send(hit);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
