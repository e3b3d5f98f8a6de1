// Stand-in for the Facebook SDK's AppEventsLogger (not served by any registry here): app activation, recorded on this device only.
package com.facebook.appevents;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.internal.LocalFacebookAccount;

public class AppEventsLogger {

    private static final String PREFS = "com.facebook.app_events";

    private AppEventsLogger() {
    }

    /**
     * Counts an activation of the app (applicationId) in the app's preferences and loads the
     * stored Facebook token; nothing is sent anywhere.
     */
    public static void activateApp(Context context, String applicationId) {
        if (applicationId == null || applicationId.isEmpty()) {
            throw new IllegalStateException("A Facebook application id must be given.");
        }
        LocalFacebookAccount.attach(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "activations_" + applicationId;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1)
                .putLong("last_activation_" + applicationId, System.currentTimeMillis()).apply();
    }
}
