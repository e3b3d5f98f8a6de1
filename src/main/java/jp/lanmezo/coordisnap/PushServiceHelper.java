package jp.lanmezo.coordisnap;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import jp.lanmezo.coordisnap.util.GLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers this install for push notifications (GCM). The registration id comes back
 * asynchronously to GCMIntentService.onRegistered, which hands it to GCMHelper to send to the
 * server; an id already held is sent again at once, so the server ties it to whoever is logged in
 * now.
 */
public class PushServiceHelper {

    private static final String TAG = "PushServiceHelper";

    /**
     * Must match the sender id GCMIntentService passes to its base class.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private PushServiceHelper() {
    }

    /**
     * Same as register(Context) with the application context.
     */
    public static void register() {
        register(Application.getContext());
    }

    public static void register(Context context) {
        if (context == null) {
            GLog.e(TAG, "register: no context");
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        String registrationId = GCMRegistrar.getRegistrationId(appContext);
        if (StringUtils.isEmpty(registrationId)) {
            GCMRegistrar.register(appContext, SENDER_ID);
        } else {
            GCMHelper.registerWith(registrationId);
        }
    }

    /**
     * Drops this install's registration id; GCMIntentService.onUnregistered follows.
     */
    public static void unregister() {
        Context context = Application.getContext();
        if (context == null) {
            return;
        }
        GCMRegistrar.unregister(context);
    }

    /**
     * The current registration id, sent as push_token; "" when this install is not registered.
     */
    public static String getRegIdString() {
        Context context = Application.getContext();
        if (context == null) {
            return "";
        }
        return GCMRegistrar.getRegistrationId(context);
    }
}
