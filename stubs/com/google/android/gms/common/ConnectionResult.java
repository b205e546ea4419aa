// Stand-in for Google Play services (no registry here serves it), written from the app's callers.
// Only the status code that GoogleDriveActivity compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
