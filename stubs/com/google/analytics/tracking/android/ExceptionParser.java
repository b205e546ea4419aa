// Stand-in for Google Analytics v3 (no registry here serves it), written from the app's callers.
// Describes an uncaught exception for an exception reporter.
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
