// Stand-in for the LINE SDK's LineCredential (not served by any registry here): the credential a LINE login gives.
package com.linecorp.linesdk;

public class LineCredential {

    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
