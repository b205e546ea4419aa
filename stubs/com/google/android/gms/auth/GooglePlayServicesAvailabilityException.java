// Stand-in for Google Play services (no registry here serves it), written from the app's callers
// and google-api-client-android's GooglePlayServicesAvailabilityIOException: a token failure caused by
// Play services, with its status code. The stand-ins here never throw it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int m_connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        m_connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return m_connectionStatusCode;
    }
}
