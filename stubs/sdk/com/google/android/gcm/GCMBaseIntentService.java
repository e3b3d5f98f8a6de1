// Stand-in for the GCM client library's GCMBaseIntentService (not served by any registry here): dispatches registration results and push messages to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Runs each intent on its worker thread: a REGISTRATION intent with a registration id stores it and
 * calls onRegistered, one with "unregistered" calls onUnregistered, one with "error" calls onError;
 * a RECEIVE intent calls onMessage with the intent.
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds == null ? new String[0] : senderIds.clone();
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String registrationId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            } else if (error != null) {
                onError(context, error);
            } else {
                Log.w(TAG, "Registration intent without a result for senders " + senderIds.length);
            }
        } else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(context, intent);
        } else {
            Log.w(TAG, "Unknown intent action: " + action);
        }
    }
}
