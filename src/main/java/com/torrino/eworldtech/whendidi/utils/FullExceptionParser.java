/*
 * Turns a throwable and its whole cause chain into one comma-separated string, logs it as an error
 * and returns it through the Google Analytics ExceptionParser interface. getDescription ignores
 * its message argument and relies on getCombinedStackTrace, which calls getStackTrace once for
 * each throwable in the chain.
 */
package com.torrino.eworldtech.whendidi.utils;

import com.google.analytics.tracking.android.ExceptionParser;

public class FullExceptionParser implements ExceptionParser {

    @Override
    public String getDescription(String message, Throwable throwable) {
        String fullStackTrace = getCombinedStackTrace(throwable);
        Logger.logError("FullExceptionParser.getCombinedStackTrace() " + fullStackTrace);
        return fullStackTrace;
    }

    public String getCombinedStackTrace(Throwable aThrowable) {
        // A null message is concatenated as the text "null". Each throwable's message comes before
        // its own toString and frames.
        String combined = aThrowable.getMessage() + ",";
        combined += getStackTrace(aThrowable);

        Throwable next = aThrowable.getCause();
        while (next != null) {
            combined += next.getMessage() + ",";
            combined += getStackTrace(next);

            next = next.getCause();
        }
        return combined;
    }

    public String getStackTrace(Throwable aThrowable) {
        final StringBuilder result = new StringBuilder();
        result.append(aThrowable.toString());
        result.append(',');

        // Keeps only frames whose text contains the app's package names, so library and framework
        // frames are dropped.
        for (StackTraceElement element : aThrowable.getStackTrace() ) {
            String oneElement = element.toString();
            if (oneElement.contains("com.torrino.eworldtech.whendidi") || oneElement.contains("com.torrino.eworldtech.whendidilite")) {
                result.append(oneElement);
                result.append(",");
            }
        }
        return result.toString();
    }

}
