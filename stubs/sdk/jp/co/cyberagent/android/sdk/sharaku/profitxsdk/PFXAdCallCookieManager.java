// Stand-in for the ProFitX SDK (not served by any registry here): the cookie setter of the ad call, which keeps nothing.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;

/**
 * The stand-in ad call never goes out, so there is no request for a cookie to ride on: both
 * setters accept the query and keep nothing.
 */
public final class PFXAdCallCookieManager {

    private PFXAdCallCookieManager() {
    }

    /** For API 21 and up. */
    public static void setCookie(Context context, String query) {
    }

    /** For API levels below 21. */
    public static void setCookieOldApi(Context context, String query) {
    }
}
