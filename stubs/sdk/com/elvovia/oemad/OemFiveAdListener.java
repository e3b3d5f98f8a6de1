// Stand-in for the Five OEM video ad SDK (not served by any registry here): the callbacks of an ad view.
package com.elvovia.oemad;

public interface OemFiveAdListener {

    /** Why an ad could not be shown (the codes AdSelector and the stand-in view give). */
    enum ErrorCode {
        /** No cached ad fits the request. */
        NO_CACHED_AD,
        /** The slot id is not one the ad server knows. */
        BAD_SLOT_ID,
        /** The slot's suppression rule held the ad back. */
        SUPPRESSED
    }

    void onOemFiveAdLoad(OemFiveAdInterface ad);

    void onOemFiveAdError(OemFiveAdInterface ad, ErrorCode errorCode);

    void onOemFiveAdClick(OemFiveAdInterface ad);

    void onOemFiveAdClose(OemFiveAdInterface ad);

    void onOemFiveAdStart(OemFiveAdInterface ad);

    void onOemFiveAdPause(OemFiveAdInterface ad);

    void onOemFiveAdResume(OemFiveAdInterface ad);

    void onOemFiveAdViewThrough(OemFiveAdInterface ad);

    void onOemFiveAdReplay(OemFiveAdInterface ad);
}
