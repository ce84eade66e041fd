// Stand-in for the analytics service's exception parser, written from its callers in this
// project: a(thread name, throwable) gives the crash description.
package com.google.android.gms.analytics;

public interface b {
    String a(String threadName, Throwable t);
}
