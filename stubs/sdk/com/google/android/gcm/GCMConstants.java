// Stand-in for the GCM client library's GCMConstants (not served by any registry here): the actions and extras of registration and message intents.
package com.google.android.gcm;

public final class GCMConstants {

    /** A registration result (extra EXTRA_REGISTRATION_ID, EXTRA_UNREGISTERED or EXTRA_ERROR). */
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    /** A push message; its payload is in the extras. */
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private GCMConstants() {
    }
}
