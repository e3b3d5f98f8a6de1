// Stand-in for the Five video ad SDK (not served by any registry here): an in-feed ad view that reports no ad.
package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * An empty in-feed ad view. loadAd leaves it LOADING and then, as a later main-thread message,
 * turns it to ERROR and tells the listener onFiveAdError(NO_CACHED_AD): there never is an ad.
 */
public class FiveAdInFeed extends FrameLayout implements FiveAdInterface {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FiveAdListener listener;
    private FiveAdState state = FiveAdState.NOT_LOADED;

    public FiveAdInFeed(Context context, String slotId, int width) {
        super(context);
    }

    public void enableSound(boolean enabled) {
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        state = FiveAdState.LOADING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                state = FiveAdState.ERROR;
                if (listener != null) {
                    listener.onFiveAdError(FiveAdInFeed.this, FiveAdListener.ErrorCode.NO_CACHED_AD);
                }
            }
        });
    }

    public FiveAdState getState() {
        return state;
    }
}
