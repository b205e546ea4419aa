// Stand-in for Google Play services (no registry here serves it), written from the app's callers
// and google-api-client-android's GoogleAccountCredential: the failure of getting a token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
