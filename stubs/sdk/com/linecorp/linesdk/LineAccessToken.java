// Stand-in for the LINE SDK's LineAccessToken (not served by any registry here): an access token made on this device for the local LINE identity.
package com.linecorp.linesdk;

public class LineAccessToken {

    private final String accessToken;

    public LineAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
