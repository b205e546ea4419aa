// Stand-in for Google Analytics v3 (no registry here serves it), written from the app's callers.
// Analytics is not rebuilt: the tracker sends nothing and installs no exception reporter.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
    private static final EasyTracker s_instance = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance(Context context) {
        return s_instance;
    }
}
