// Stand-in for the LINE SDK's LineLoginResult (not served by any registry here): the outcome of a LINE login.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

public class LineLoginResult {

    private final LineApiResponseCode responseCode;
    private final LineCredential lineCredential;

    LineLoginResult(LineApiResponseCode responseCode, LineCredential lineCredential) {
        this.responseCode = responseCode;
        this.lineCredential = lineCredential;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    /** Set only when the response code is SUCCESS. */
    public LineCredential getLineCredential() {
        return lineCredential;
    }
}
