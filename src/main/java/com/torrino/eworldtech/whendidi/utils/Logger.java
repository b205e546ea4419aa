/*
 * Thin wrappers over android.util.Log that tag every entry "WhenDidI". The overloads taking an
 * ErrorCode prefix the message with the code's string form in square brackets, as in "[code]
 * message".
 */
package com.torrino.eworldtech.whendidi.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torrino.eworldtech.whendidi.errors.ErrorCode;

public class Logger {
    public static final String  TAG = "WhenDidI";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logError(ErrorCode errorCode, String message) {
        String txt = "[" + errorCode + "] " + message;
        Log.e(TAG, txt);
    }

    public static void logError(ErrorCode errorCode, String message, Throwable cause) {
        String txt = "[" + errorCode + "] " + message;
        Log.e(TAG, txt, cause);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }


    public static void logError(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }

    public static void logDebug(String message, Throwable cause) {
        Log.d(TAG, message, cause);
    }

    /**
     * Writes one debug line per extra, with message put directly in front of the text and no
     * separator. The intent must carry extras and every value must be non-null, because both are
     * dereferenced.
     */
    public static void logIntentExtra(String message, Intent intent) {
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            logDebug(message + "intent key = [" + key + "], value = [" + extras.get(key).toString() + "]");
        }
    }
}
