// Stand-in for Twitter Kit's TwitterSession (not served by any registry here): the signed-in local Twitter identity and its token.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    /** The screen name, without "@". */
    public String getUserName() {
        return userName;
    }
}
