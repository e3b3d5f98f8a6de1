// Stand-in for the Google Play services advertising-id client (not served by any registry here): there is no advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

/**
 * Without Google Play services there is no advertising id: every call answers an empty id with
 * ad tracking limited, which the app's callers treat as "nothing to record".
 */
public final class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info("", true);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
