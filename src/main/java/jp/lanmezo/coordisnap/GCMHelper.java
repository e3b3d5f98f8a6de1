package jp.lanmezo.coordisnap;

import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.PushServiceUtil;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Reports GCM registration ids to the server. The id last accepted by the server is kept, so a
 * new id is sent together with the one it replaces (new_token, before_token) and the server can
 * drop the old one.
 */
public class GCMHelper {

    private static final String TAG = "GCMHelper";

    /**
     * Preference holding the registration id the server last accepted.
     */
    static final String SENT_REGISTRATION_ID_KEY = "gcmSentRegistrationId";

    private GCMHelper() {
    }

    /**
     * Sends the id to the server. Before any id was accepted the id is its own before_token.
     * Called from the GCM service's worker thread as well as from the main thread.
     */
    public static void registerWith(final String registrationId) {
        if (StringUtils.isEmpty(registrationId)) {
            return;
        }
        String before = PreferencesUtils.getString(SENT_REGISTRATION_ID_KEY);
        if (StringUtils.isEmpty(before)) {
            before = registrationId;
        }
        PushServiceUtil.regIdToServer(registrationId, before, new ApiCallback<JustMessage>() {
            @Override
            public void success(JustMessage justMessage, Response response) {
                PreferencesUtils.putString(SENT_REGISTRATION_ID_KEY, registrationId);
            }

            @Override
            public void failure(RetrofitError error) {
                // The stored id stays, so the next registration replaces the same old one.
                GLog.e(TAG, "registration id not sent", error);
            }
        });
    }

    /**
     * The server was already given the id by logout or withdrawal (push_token), so nothing is
     * sent. The last accepted id is kept as the before_token of the next registration.
     */
    public static void unregister(String registrationId) {
        GLog.d(TAG, "unregistered " + registrationId);
    }
}
