// Stand-in for the GCM client library's GCMRegistrar (not served by any registry here): registers this install for push with a registration id made on this device.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * register() makes a registration id (or keeps the one already made), stores it, and sends the
 * app a REGISTRATION broadcast with it, which the app's GCMBroadcastReceiver passes to its
 * GCMBaseIntentService and so to onRegistered. unregister() forgets it and sends an "unregistered"
 * broadcast, which ends in onUnregistered. The receiver must be declared in the manifest with an
 * intent filter for both actions of GCMConstants.
 */
public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";
    private static final SecureRandom RANDOM = new SecureRandom();

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String registrationId = getRegistrationId(context);
        if (registrationId.isEmpty()) {
            registrationId = newRegistrationId();
        }
        context.sendBroadcast(new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .setPackage(context.getPackageName())
                .putExtra(GCMConstants.EXTRA_REGISTRATION_ID, registrationId));
    }

    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        setRegistrationId(context, "");
        context.sendBroadcast(new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .setPackage(context.getPackageName())
                .putExtra(GCMConstants.EXTRA_UNREGISTERED, registrationId));
    }

    /** The stored registration id, or "" when this install is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    /** 140 characters of [A-Za-z0-9_-], prefixed "local:", e.g. "local:APA91b...". */
    private static String newRegistrationId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder id = new StringBuilder("local:APA91b");
        while (id.length() < 146) {
            id.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return id.toString();
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
