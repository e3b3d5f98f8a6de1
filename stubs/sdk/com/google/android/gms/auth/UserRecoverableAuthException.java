// Stand-in for Google Play services' UserRecoverableAuthException (not served by any registry here): a token request the user must first approve.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
