// Stand-in for the ProFitX SDK (not served by any registry here): runs work on the main thread.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.os.Handler;
import android.os.Looper;

public final class PFXThreadUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PFXThreadUtil() {
    }

    /** Runs the task at once when called on the main thread, else posts it there. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /** The same as runOnMainThread: the UI thread is the main thread. */
    public static void runOnUiThread(Runnable task) {
        runOnMainThread(task);
    }
}
