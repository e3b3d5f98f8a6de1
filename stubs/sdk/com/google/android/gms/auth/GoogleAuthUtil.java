// Stand-in for Google Play services' GoogleAuthUtil (not served by any registry here): OAuth tokens made on this device for a local account, with no network call.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.security.SecureRandom;

public final class GoogleAuthUtil {

    private static final String PREFS = "com.google.android.gms.auth.local_tokens";

    private GoogleAuthUtil() {
    }

    /**
     * Returns the token for accountName and scope ("oauth2:" followed by space-separated scopes).
     * The token is made on this device the first time and kept, so asking again gives the same
     * one. Like the real call it blocks and must not run on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (accountName == null || accountName.trim().isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || !scope.startsWith("oauth2:") || scope.length() == "oauth2:".length()) {
            throw new GoogleAuthException("Unknown scope: " + scope);
        }
        String key = accountName + "\n" + scope;
        synchronized (GoogleAuthUtil.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                StringBuilder hex = new StringBuilder("google-local-");
                for (byte b : bytes) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                token = hex.toString();
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
