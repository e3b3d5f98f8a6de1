/*
 * Holds one static helper that sends a "RECOMMEND_TAP" event with the tracking code through
 * GAHelper, using the fragment's activity.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.util.GAHelper;

public class FeedUtil {

    public static void recommendTapEventSendGA(BaseFragment baseFragment, String trackingCode) {
        GAHelper.sendEvent(baseFragment.getActivity(), "RECOMMEND_TAP", trackingCode);
    }
}
