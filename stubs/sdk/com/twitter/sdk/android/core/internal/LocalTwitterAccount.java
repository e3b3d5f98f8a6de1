// Stand-in for Twitter Kit's internal session store (not served by any registry here): the local Twitter identity of this device.
package com.twitter.sdk.android.core.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.security.SecureRandom;

/**
 * A user id made once on this device and a screen name the user chooses, kept in the app's
 * preferences. Each login makes a new token "<user id>-<random>" and secret.
 */
public final class LocalTwitterAccount {

    private static final String PREFS = "com.twitter.sdk.android.local_account";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SCREEN_NAME = "screen_name";
    private static final SecureRandom RANDOM = new SecureRandom();

    private LocalTwitterAccount() {
    }

    public static synchronized long getUserId(Context context) {
        SharedPreferences prefs = prefs(context);
        long id = prefs.getLong(KEY_USER_ID, 0);
        if (id == 0) {
            // A positive id of up to 18 digits.
            id = 100000000L + (RANDOM.nextLong() & 0x0fffffffffffffffL) % 899999999999999999L;
            prefs.edit().putLong(KEY_USER_ID, id).commit();
        }
        return id;
    }

    public static synchronized String getScreenName(Context context) {
        String name = prefs(context).getString(KEY_SCREEN_NAME, null);
        if (name == null) {
            name = "user" + (getUserId(context) % 100000);
        }
        return name;
    }

    public static synchronized void setScreenName(Context context, String screenName) {
        prefs(context).edit().putString(KEY_SCREEN_NAME, screenName).commit();
    }

    /** A new session for this device's identity. */
    public static TwitterSession newSession(Context context) {
        long userId = getUserId(context);
        TwitterAuthToken token = new TwitterAuthToken(userId + "-" + randomAlnum(40), randomAlnum(45));
        return new TwitterSession(token, userId, getScreenName(context));
    }

    private static String randomAlnum(int length) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return s.toString();
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
