// Stand-in for the Five video ad SDK (not served by any registry here): the callbacks of an ad view.
package com.elvovia.ad;

public interface FiveAdListener {

    /** Why an ad could not be shown. */
    enum ErrorCode {
        /** There is no ad to show. */
        NO_CACHED_AD
    }

    void onFiveAdLoad(FiveAdInterface ad);

    void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode);

    void onFiveAdClick(FiveAdInterface ad);

    void onFiveAdClose(FiveAdInterface ad);

    void onFiveAdStart(FiveAdInterface ad);

    void onFiveAdPause(FiveAdInterface ad);

    void onFiveAdResume(FiveAdInterface ad);

    void onFiveAdViewThrough(FiveAdInterface ad);

    void onFiveAdReplay(FiveAdInterface ad);
}
