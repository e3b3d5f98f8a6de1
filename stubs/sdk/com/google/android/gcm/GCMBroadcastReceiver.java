// Stand-in for the GCM client library's GCMBroadcastReceiver (not served by any registry here): hands registration and message intents to the app's GCM service.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the service named by getGCMIntentServiceClassName with a copy of the intent it got; that
 * service (a GCMBaseIntentService) dispatches it.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context.getPackageName(), className);
        try {
            if (context.startService(serviceIntent) == null) {
                Log.e(TAG, "Service " + className + " is not declared in the manifest");
            }
        } catch (IllegalStateException | SecurityException e) {
            Log.e(TAG, "Could not start " + className, e);
        }
        if (isOrderedBroadcast()) {
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    /** The service that handles the intents: by default "<package>.GCMIntentService". */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
