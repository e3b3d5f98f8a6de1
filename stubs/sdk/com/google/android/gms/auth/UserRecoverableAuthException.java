// Stand-in for Google Play services' UserRecoverableAuthException (not served by any registry here): a token request the user must first approve.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen where the user approves the request. */
    public Intent getIntent() {
        return intent;
    }
}
