// Stand-in for Twitter Kit's TwitterAuthToken (not served by any registry here): an OAuth token and secret made on this device.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    @Override
    public String toString() {
        return "token=" + token;
    }
}
