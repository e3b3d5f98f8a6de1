/*
 * Receives GCM lifecycle callbacks from GCMBaseIntentService. A new or dropped registration ID is
 * logged and passed to GCMHelper, errors are only logged, and each incoming message goes to
 * PushMessageHandler.
 */
package jp.lanmezo.coordisnap;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.PushMessageHandler;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";
    /**
     * The string passed to the superclass constructor is the sender ID that the base service uses
     * for registration.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }
    @Override
    public void onRegistered(Context context, String registrationId) {
        GLog.d(TAG, "onRegistered() registrationId=" + registrationId);
        GCMHelper.registerWith(registrationId);
    }
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        GLog.d(TAG, "onUnregistered() registrationId=" + registrationId);
        GCMHelper.unregister(registrationId);
    }
    @Override
    public void onError(Context context, String errorId) {
        // The error is logged at debug level and otherwise dropped, and no retry is started here.
        GLog.d(TAG, "onError() errorId=" + errorId);
    }
    @Override
    protected void onMessage(Context context, Intent intent) {
        GLog.i("GCM", "onMessage");
        // The intent's extras carry the payload that the handler reads.
        PushMessageHandler.handleMessage(intent.getExtras());
    }

}
