/*
 * Sends one analytics event with the fixed action RECOMMEND_TAP, labelled with the given tracking
 * code, to count taps on recommendations.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;

import jp.lanmezo.coordisnap.util.GAHelper;

public class FeedUtil {

    /**
     * おすすめのタップをカウントさせる：GA用
     *
     * @param fragment
     * @param trackingCode
     */
    public static void recommendTapEventSendGA(final Fragment fragment, final String trackingCode) {
        GAHelper.sendEvent("RECOMMEND_TAP", trackingCode);
    }
}
