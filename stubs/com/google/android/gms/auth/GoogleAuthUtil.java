// Stand-in for Google Play services (no registry here serves it), written from the app's callers
// and google-api-client-android's GoogleAccountCredential. No sign-in is possible here: getting a token
// always fails with GoogleAuthException, and as no token is ever handed out there is none to invalidate.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        throw new GoogleAuthException("No Google sign-in is available here");
    }

    public static void invalidateToken(Context context, String token) {
    }
}
