// Stand-in for the Five OEM video ad SDK (not served by any registry here): the SDK entry point, which loads nothing.
package com.elvovia.oemad;

import android.content.Context;

/** The SDK's single instance, made by initialize. Its switches are accepted and change nothing. */
public final class OemFiveAd {

    private static OemFiveAd singleton;

    private OemFiveAd() {
    }

    public static synchronized void initialize(Context context, OemFiveAdConfig config) {
        if (singleton == null) {
            singleton = new OemFiveAd();
        }
    }

    /** The instance made by initialize, or null before it. */
    public static synchronized OemFiveAd getSingleton() {
        return singleton;
    }

    public void enableLoading(boolean enabled) {
    }

    public void enableSound(boolean enabled) {
    }
}
