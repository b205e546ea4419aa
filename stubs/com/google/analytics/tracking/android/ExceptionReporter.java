// Stand-in for Google Analytics v3 (no registry here serves it), written from the app's callers.
// An uncaught-exception handler that keeps its parser and hands the exception on to the handler it
// wraps; it sends nothing.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler m_originalHandler;
    private ExceptionParser m_exceptionParser;

    public ExceptionReporter(Thread.UncaughtExceptionHandler originalHandler) {
        m_originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        m_exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (m_originalHandler != null) {
            m_originalHandler.uncaughtException(thread, throwable);
        }
    }
}
