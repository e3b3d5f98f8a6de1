/*
 * Builds the feed card for a movie ad row. It inflates the card layout, creates an
 * OemFiveAdW320H180 for the detail's fiveSlotId at the width of the fragment's view, and attaches
 * a listener that reports each ad callback through GAHelper. The card is tagged with its AdDetail,
 * so a recycled card built for the same detail is returned unchanged. The card is hidden when the
 * ad reports an error or close, whether at once after loadAd or later through the listener.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.oemad.OemFiveAdInterface;
import com.elvovia.oemad.OemFiveAdListener;
import com.elvovia.oemad.OemFiveAdW320H180;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.util.GAHelper;

public class RecommendAdFiveCell {
    /**
     * Shared by every callback event; the callback name, with the error code for errors, goes in
     * the third argument.
     */
    private static final String GA_CATEGORY = "FIVE_MOVIE_AD";
    private static final String GA_ACTION = "FiveAdListener";

    public static View getView(final BaseFragment fragment, final AdDetail detail, View convertView) {
        // The ad is built for a fresh view or when a recycled convertView was built for another
        // detail. A convertView built for this detail is returned as is.
        if (convertView == null || convertView.getTag() != detail) {

            final View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_movie_ad, null);
            // The getTag check above compares against this tag on later binds.
            view.setTag(detail);
            // The width is read from the fragment's view when the card is built, so the ad takes
            // the width the view has at that moment.
            final OemFiveAdW320H180 oemFiveAdW320H180 = new OemFiveAdW320H180(fragment.getActivity(),
                    detail.fiveSlotId,
                    fragment.getView().getWidth());
            // The error and close callbacks hide the whole card through the captured final view,
            // so they still work after getView has returned.
            oemFiveAdW320H180.setListener(new OemFiveAdListener() {
                @Override
                public void onOemFiveAdLoad(OemFiveAdInterface oemFiveAdInterface) {
                    GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdLoad");
                }

                @Override
                public void onOemFiveAdError(OemFiveAdInterface oemFiveAdInterface, ErrorCode errorCode) {
                    GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdError - " + errorCode.toString());
                    // 表示させない
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onOemFiveAdClick(OemFiveAdInterface oemFiveAdInterface) {
                    GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdClick");
                }

                @Override
                public void onOemFiveAdClose(OemFiveAdInterface oemFiveAdInterface) {
                    GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdClose");
                    // 表示させない
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onOemFiveAdStart(OemFiveAdInterface oemFiveAdInterface) {
                    GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdStart");
                }

                @Override
                public void onOemFiveAdPause(OemFiveAdInterface oemFiveAdInterface) {
                    GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdPause");

                }

                @Override
                public void onOemFiveAdResume(OemFiveAdInterface oemFiveAdInterface) {
                    GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdResume");

                }

                @Override
                public void onOemFiveAdViewThrough(OemFiveAdInterface oemFiveAdInterface) {
                    GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdViewThrough");

                }

                @Override
                public void onOemFiveAdReplay(OemFiveAdInterface oemFiveAdInterface) {
                    GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onOemFiveAdReplay");

                }
            });
            oemFiveAdW320H180.loadAd();

            // loadAd 直後のステータスを送信し、エラー・クローズ時は表示しない
            GAHelper.sendEvent(GA_CATEGORY, "getStateAfterLoadAd", oemFiveAdW320H180.getState().toString());

            // In any state other than ERROR or CLOSED the ad goes into the card, and any later
            // failure is left to the listener to hide. The cast relies on the inflated layout's
            // root being a ViewGroup.
            switch (oemFiveAdW320H180.getState()) {
                case ERROR:
                case CLOSED:
                    // 表示させない
                    view.setVisibility(View.GONE);
                    break;
                default:
                    // add view
                    ((ViewGroup) view).addView(oemFiveAdW320H180);
                    break;
            }

            convertView = view;

        }

        return convertView;
    }
}
