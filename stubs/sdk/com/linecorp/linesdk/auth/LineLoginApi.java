// Stand-in for the LINE SDK's LineLoginApi (not served by any registry here): logs in with the local LINE identity of this device, with no network call.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

public final class LineLoginApi {

    private LineLoginApi() {
    }

    /** The intent of the login screen; start it for a result. */
    public static Intent getLoginIntent(Context context, String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            throw new IllegalArgumentException("channelId must not be empty");
        }
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra(LineAuthenticationActivity.EXTRA_CHANNEL_ID, channelId);
    }

    /** Reads the result the login screen returned: SUCCESS with a credential, CANCEL, or INTERNAL_ERROR. */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null);
        }
        String code = intent.getStringExtra(LineAuthenticationActivity.EXTRA_RESPONSE_CODE);
        if (LineApiResponseCode.SUCCESS.name().equals(code)) {
            String token = intent.getStringExtra(LineAuthenticationActivity.EXTRA_ACCESS_TOKEN);
            if (token == null) {
                return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null);
            }
            return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)));
        }
        if (LineApiResponseCode.CANCEL.name().equals(code)) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null);
    }
}
