// Stand-in for the ProFitX SDK (not served by any registry here): its debug log.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import android.util.Log;

public final class Logger {

    private static final String TAG = "PFX";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
