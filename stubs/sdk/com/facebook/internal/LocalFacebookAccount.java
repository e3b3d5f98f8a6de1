// Stand-in for the Facebook SDK's internal token cache and profile (not served by any registry here): the local Facebook identity of this device and its current token.
package com.facebook.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The identity (a numeric user id made once, and a name the user gives) and the current token
 * live in the app's preferences. Every SDK entry point that has a Context attaches it, and the
 * stored token is loaded then; before any is attached the application context is looked up.
 */
public final class LocalFacebookAccount {

    /** Request code of the login screen (0xface). */
    public static final int LOGIN_REQUEST_CODE = 0xface;
    /** How long a token made here stays valid. */
    public static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);
    public static final String DEFAULT_NAME = "Facebook User";

    private static final String TAG = "FacebookStandIn";
    private static final String PREFS = "com.facebook.local_account";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOKEN_USER_ID = "token_user_id";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_EXPIRES = "expires";

    private static final SecureRandom RANDOM = new SecureRandom();

    private static Context appContext;
    private static boolean loaded;
    private static AccessToken current;

    private LocalFacebookAccount() {
    }

    /** Remembers the application context and loads the stored token the first time. */
    public static synchronized void attach(Context context) {
        if (context != null && appContext == null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
        ensureLoaded();
    }

    public static synchronized AccessToken getCurrentToken() {
        ensureLoaded();
        return current;
    }

    /** Makes token current and stores it; null logs out. */
    public static synchronized void setCurrentToken(AccessToken token) {
        ensureLoaded();
        current = token;
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (token == null) {
            editor.remove(KEY_TOKEN).remove(KEY_TOKEN_USER_ID).remove(KEY_PERMISSIONS).remove(KEY_EXPIRES);
        } else {
            editor.putString(KEY_TOKEN, token.getToken())
                    .putString(KEY_TOKEN_USER_ID, token.getUserId())
                    .putString(KEY_PERMISSIONS, TextUtils.join(",", token.getPermissions()))
                    .putLong(KEY_EXPIRES, token.getExpires().getTime());
        }
        editor.commit();
    }

    /** The numeric user id of this device's Facebook identity, made the first time it is asked for. */
    public static synchronized String getUserId(Context context) {
        attach(context);
        SharedPreferences prefs = prefs();
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null) {
            // 15 digits, not starting with 0.
            StringBuilder digits = new StringBuilder().append(1 + RANDOM.nextInt(9));
            while (digits.length() < 15) {
                digits.append(RANDOM.nextInt(10));
            }
            id = digits.toString();
            prefs.edit().putString(KEY_USER_ID, id).commit();
        }
        return id;
    }

    public static synchronized String getName(Context context) {
        attach(context);
        return prefs().getString(KEY_NAME, DEFAULT_NAME);
    }

    public static synchronized void setName(Context context, String name) {
        attach(context);
        prefs().edit().putString(KEY_NAME, name).commit();
    }

    /**
     * A new token for this device's identity: "fb-local-<user id>-<32 random hex digits>", valid
     * for TOKEN_LIFETIME_MILLIS, with the given permissions.
     */
    public static AccessToken newToken(Context context, Collection<String> permissions) {
        String userId = getUserId(context);
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder("fb-local-").append(userId).append('-');
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        return new AccessToken(token.toString(), userId, permissions,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
    }

    /** Records a post made through ShareApi; it stays on this device (the log shows it). */
    public static synchronized String recordShare(AccessToken token, String description) {
        String postId = token.getUserId() + "_" + Math.abs(RANDOM.nextLong());
        Log.i(TAG, "shared on the local timeline, post " + postId + ": " + description);
        return postId;
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        loaded = true;
        String token = prefs.getString(KEY_TOKEN, null);
        String userId = prefs.getString(KEY_TOKEN_USER_ID, null);
        if (token != null && userId != null) {
            String permissions = prefs.getString(KEY_PERMISSIONS, "");
            Set<String> set = new LinkedHashSet<>();
            if (!permissions.isEmpty()) {
                set.addAll(Arrays.asList(permissions.split(",")));
            }
            current = new AccessToken(token, userId, new ArrayList<>(set), new Date(prefs.getLong(KEY_EXPIRES, 0)));
        }
    }

    private static SharedPreferences prefs() {
        if (appContext == null) {
            appContext = currentApplication();
        }
        return appContext == null ? null : appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The running application, for calls made before any Context was handed to the SDK. */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
