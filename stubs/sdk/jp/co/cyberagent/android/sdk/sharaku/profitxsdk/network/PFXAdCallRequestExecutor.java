// Stand-in for the ProFitX SDK (not served by any registry here): the ad call, which never goes out and answers no ads.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

/**
 * Makes no request: each call answers, as a later main-thread message, an empty response array,
 * which PFXAdRequest reports to its listener as "No Ads".
 */
public final class PFXAdCallRequestExecutor {

    private static PFXAdCallRequestExecutor instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PFXAdCallRequestExecutor() {
    }

    public static synchronized PFXAdCallRequestExecutor getInstance(Context context) {
        if (instance == null) {
            instance = new PFXAdCallRequestExecutor();
        }
        return instance;
    }

    public void request(final PFXAdCallQueueManagerListener listener, String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdCallResponse(new JSONArray());
            }
        });
    }

    /** Gets the ad call's response: an array of bids. */
    public interface PFXAdCallQueueManagerListener {
        void onAdCallResponse(JSONArray adCallResArray);
    }
}
