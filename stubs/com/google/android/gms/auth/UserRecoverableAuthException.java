// Stand-in for Google Play services (no registry here serves it), written from the app's callers
// and google-api-client-android's UserRecoverableAuthIOException: a token failure with the intent that
// would let the user resolve it. The stand-ins here never throw it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent m_intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        m_intent = intent;
    }

    public Intent getIntent() {
        return m_intent;
    }
}
