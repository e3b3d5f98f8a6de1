// Stand-in for Twitter Kit's TwitterException (not served by any registry here): a failed or cancelled Twitter login.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
