/*
 * Turns an uncaught throwable into one report string for the analytics ExceptionReporter. The
 * header holds the device model, API level, build fingerprint and the thread tag, and the full
 * stack trace follows it.
 */
package com.lge.assistant;

import android.os.Build;

import com.google.android.gms.analytics.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashReportFormatter implements ExceptionParser {
    @Override
    public final String getDescription(final String tag, final Throwable tr) {

        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        // Printing into a StringWriter captures the whole trace, including any chained causes, as
        // text instead of sending it to stderr.
        tr.printStackTrace(printWriter);
        final String stackTrace = stringWriter.toString();

        final StringBuilder strBuilder = new StringBuilder();
        // Header fields are separated by four spaces, and the trace starts on a new line after a
        // six-space indent.
        strBuilder
                .append("model=")
                .append(LGAssistantApplication.getModel())
                .append("    ")
                .append("API:")
                .append(Build.VERSION.SDK_INT)
                .append("    ")
                .append("fingerprint=")
                .append(Build.FINGERPRINT)
                .append("    ")
                .append("Thread: ")
                .append(tag)
                .append("    ")
                .append("Exception: ")
                .append("\n")
                .append("      ")
                .append(stackTrace);

        return strBuilder.toString();
    }
}
