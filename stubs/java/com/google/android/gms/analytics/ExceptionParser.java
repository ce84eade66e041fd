// Stand-in for Google Analytics' ExceptionParser, written from its callers in this project:
// getDescription(thread name, throwable) gives the crash description.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
