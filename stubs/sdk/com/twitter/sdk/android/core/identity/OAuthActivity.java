// Stand-in for Twitter Kit's OAuthActivity (not served by any registry here): the authorize screen, which signs in the local Twitter identity of this device.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.internal.LocalTwitterAccount;

import stub.signin.LocalSignInActivity;

/**
 * "Authorize app" makes a session for the local identity under the screen name shown and returns
 * RESULT_OK with it; "Cancel" or Back return RESULT_CANCELED. Must be declared in the manifest.
 */
public class OAuthActivity extends LocalSignInActivity {

    static final String EXTRA_TOKEN = "com.twitter.sdk.android.token";
    static final String EXTRA_SECRET = "com.twitter.sdk.android.secret";
    static final String EXTRA_USER_ID = "com.twitter.sdk.android.user_id";
    static final String EXTRA_SCREEN_NAME = "com.twitter.sdk.android.screen_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        show("Twitter", Color.rgb(0x1d, 0xa1, 0xf2), "Authorize " + appName() + " to use the Twitter account of this device?",
                "Screen name", LocalTwitterAccount.getScreenName(this), "Authorize app");
    }

    @Override
    protected void accept() {
        String screenName = field.getText().toString().trim();
        if (screenName.startsWith("@")) {
            screenName = screenName.substring(1);
        }
        if (!screenName.matches("[A-Za-z0-9_]{1,15}")) {
            field.setError("1 to 15 letters, digits or _");
            return;
        }
        LocalTwitterAccount.setScreenName(this, screenName);
        TwitterSession session = LocalTwitterAccount.newSession(this);
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_TOKEN, session.getAuthToken().token)
                .putExtra(EXTRA_SECRET, session.getAuthToken().secret)
                .putExtra(EXTRA_USER_ID, session.getUserId())
                .putExtra(EXTRA_SCREEN_NAME, session.getUserName()));
        finish();
    }
}
