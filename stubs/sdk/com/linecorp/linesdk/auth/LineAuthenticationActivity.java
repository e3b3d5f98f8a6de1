// Stand-in for the LINE SDK's login activity (not served by any registry here): the login screen, which signs in the local LINE identity of this device.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import java.security.SecureRandom;

import stub.signin.LocalSignInActivity;

/**
 * "Log in" makes a new access token "line-local-<user id>-<random>" for this device's identity (a
 * user id made once and a display name, kept in the app's preferences) and returns RESULT_OK with
 * it; "Cancel" or Back return RESULT_CANCELED with the CANCEL code. Must be declared in the
 * manifest.
 */
public class LineAuthenticationActivity extends LocalSignInActivity {

    static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.channel_id";
    static final String EXTRA_RESPONSE_CODE = "com.linecorp.linesdk.response_code";
    static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.access_token";

    private static final String PREFS = "com.linecorp.linesdk.local_account";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RESPONSE_CODE, "CANCEL"));
        show("LINE", Color.rgb(0x00, 0xb9, 0x00), "Log in to " + appName() + " with the LINE account of this device.",
                "Display name", prefs().getString(KEY_DISPLAY_NAME, "LINE User"), "Log in");
    }

    @Override
    protected void accept() {
        String name = name();
        if (name == null) {
            return;
        }
        SharedPreferences prefs = prefs();
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = "U" + randomHex(16);
        }
        prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_DISPLAY_NAME, name).commit();
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_RESPONSE_CODE, "SUCCESS")
                .putExtra(EXTRA_ACCESS_TOKEN, "line-local-" + userId + "-" + randomHex(16)));
        finish();
    }

    private SharedPreferences prefs() {
        return getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }
}
