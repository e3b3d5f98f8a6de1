// Stand-in for the Five video ad SDK (not served by any registry here): the SDK entry point, which loads nothing.
package com.elvovia.ad;

import android.content.Context;

/** The SDK's single instance, made by initialize. Its switches are accepted and change nothing. */
public final class FiveAd {

    private static FiveAd singleton;

    private FiveAd() {
    }

    public static synchronized void initialize(Context context, FiveAdConfig config) {
        if (singleton == null) {
            singleton = new FiveAd();
        }
    }

    /** The instance made by initialize, or null before it. */
    public static synchronized FiveAd getSingleton() {
        return singleton;
    }

    public void enableLoading(boolean enabled) {
    }

    public void enableSound(boolean enabled) {
    }
}
