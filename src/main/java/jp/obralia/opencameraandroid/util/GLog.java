package jp.obralia.opencameraandroid.util;

import android.util.Log;

import jp.obralia.opencameraandroid.BuildConfig;
import jp.obralia.opencameraandroid.OpenCamera;

/**
 * The photo editor module's own log wrapper over android.util.Log (separate from the app's
 * jp.lanmezo.coordisnap.util.GLog). Debug lines and exception stack traces are printed only in a
 * debuggable build of the module (OpenCamera.isDebug or BuildConfig.DEBUG); errors always are.
 */
public final class GLog {

    private static final String DEFAULT_TAG = "OpenCamera";

    private GLog() {
    }

    static boolean isDebuggable() {
        return OpenCamera.isDebug || BuildConfig.DEBUG;
    }

    public static void d(String tag, String message) {
        if (isDebuggable()) {
            Log.d(safeTag(tag), String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        Log.e(safeTag(tag), String.valueOf(message));
    }

    /**
     * Reports an exception that was caught and handled. A debuggable build logs the whole stack
     * trace; a release build logs one warning line with the exception's class and message.
     */
    public static void exceptionDebuggable(Throwable e) {
        if (e == null) {
            return;
        }
        if (isDebuggable()) {
            Log.e(DEFAULT_TAG, "handled exception", e);
        } else {
            Log.w(DEFAULT_TAG, e.getClass().getName() + ": " + e.getMessage());
        }
    }

    private static String safeTag(String tag) {
        return (tag == null || tag.length() == 0) ? DEFAULT_TAG : tag;
    }
}
