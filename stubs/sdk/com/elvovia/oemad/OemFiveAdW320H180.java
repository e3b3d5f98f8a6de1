// Stand-in for the Five OEM video ad SDK (not served by any registry here): a 320x180 ad view that reports no ad.
package com.elvovia.oemad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * An empty 320x180 ad view. loadAd leaves it LOADING and then, as a later main-thread message,
 * turns it to ERROR and tells the listener onOemFiveAdError(NO_CACHED_AD): there never is an ad.
 * The message comes after the app's bind has returned, so a list may drop the row then.
 */
public class OemFiveAdW320H180 extends FrameLayout implements OemFiveAdInterface {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OemFiveAdListener listener;
    private OemFiveAdState state = OemFiveAdState.NOT_LOADED;

    public OemFiveAdW320H180(Context context, String slotId, int width) {
        super(context);
    }

    public void setListener(OemFiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        state = OemFiveAdState.LOADING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                state = OemFiveAdState.ERROR;
                if (listener != null) {
                    listener.onOemFiveAdError(OemFiveAdW320H180.this, OemFiveAdListener.ErrorCode.NO_CACHED_AD);
                }
            }
        });
    }

    public OemFiveAdState getState() {
        return state;
    }
}
