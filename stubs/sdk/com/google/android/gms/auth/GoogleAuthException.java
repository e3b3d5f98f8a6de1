// Stand-in for Google Play services' GoogleAuthException (not served by any registry here): a token request that cannot succeed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
