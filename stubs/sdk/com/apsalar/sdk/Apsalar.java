// Stand-in for the Apsalar SDK (not served by any registry here): accepts the app's session and event calls and sends nothing.
package com.apsalar.sdk;

import android.content.Context;
import android.net.Uri;

public final class Apsalar {

    private Apsalar() {
    }

    public static void startSession(Context context, String apiKey, String secret) {
    }

    public static void startSession(Context context, String apiKey, String secret, Uri deeplink) {
    }

    public static void setFBAppId(String facebookAppId) {
    }

    public static void event(String eventName) {
    }

    public static void unregisterApsalarReceiver() {
    }
}
