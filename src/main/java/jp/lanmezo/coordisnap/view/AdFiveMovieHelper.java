/*
 * Builds and binds in-feed movie ads for a feed card. createAdview inflates the empty card.
 * setData creates one ad object per AdDetail and keeps it on that AdDetail. It turns sound off,
 * reports every ad event to analytics, and starts loading. After loading it either sets adStyle to
 * 1, when the ad is in ERROR or CLOSED state, or puts the ad view into the card. An error reported
 * later through the listener also sets adStyle to 1.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.ad.FiveAdInFeed;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.util.GAHelper;

public class AdFiveMovieHelper {
    private static final String GA_CATEGORY = "FIVE_MOVIE_AD";
    private static final String GA_ACTION   = "FiveAdListener";

    /**
     * attachToRoot is false, so parent only supplies layout params and the caller attaches the
     * returned view.
     */
    public static View createAdview(final Context context, final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.feed_card_movie_ad, parent, false);
    }

    public static void setData(final Context context, final View itemView, final AdDetail adDetail, final int viewWidth) {
        // An AdDetail that already holds an ad is left alone, so rebinding the same item neither
        // reloads the ad nor touches itemView.
        if (adDetail.fiveAdInFeed != null) {
            return;
        }

        // viewWidth is handed to the ad at construction; the ad object is stored on adDetail
        // before any callback can fire.
        adDetail.fiveAdInFeed = new FiveAdInFeed(context, adDetail.fiveSlotId, viewWidth);

        adDetail.fiveAdInFeed.enableSound(false);

        adDetail.fiveAdInFeed.setListener(new FiveAdListener() {
            @Override
            public void onFiveAdLoad(FiveAdInterface fiveAdInterface) {
                GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onFiveAdLoad");
            }

            @Override
            public void onFiveAdError(FiveAdInterface fiveAdInterface, ErrorCode errorCode) {
                GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onFiveAdError - " + errorCode.toString());
                // Same marker as the post-load state check, so a failure that arrives later is
                // recorded the same way.
                adDetail.adStyle = 1;
            }

            @Override
            public void onFiveAdClick(FiveAdInterface fiveAdInterface) {
                GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onFiveAdClick");
            }

            @Override
            public void onFiveAdClose(FiveAdInterface fiveAdInterface) {
                GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onFiveAdClose");
            }

            @Override
            public void onFiveAdStart(FiveAdInterface fiveAdInterface) {
                GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onFiveAdStart");
            }

            @Override
            public void onFiveAdPause(FiveAdInterface fiveAdInterface) {
                GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onFiveAdPause");
            }

            @Override
            public void onFiveAdResume(FiveAdInterface fiveAdInterface) {
                GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onFiveAdResume");
            }

            @Override
            public void onFiveAdViewThrough(FiveAdInterface fiveAdInterface) {
                GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onFiveAdViewThrough");
            }

            @Override
            public void onFiveAdReplay(FiveAdInterface fiveAdInterface) {
                GAHelper.sendEvent(GA_CATEGORY, GA_ACTION, "onFiveAdReplay");
            }
        });

        adDetail.fiveAdInFeed.loadAd();

        // The state is logged right after loadAd(), before the switch below acts on it.
        GAHelper.sendEvent(GA_CATEGORY, "getStateAfterLoadAd", adDetail.fiveAdInFeed.getState().toString());

        // ERROR or CLOSED leaves itemView unchanged. Any other state clears its children and adds
        // the ad view, so itemView must be a ViewGroup or the cast throws ClassCastException.
        switch (adDetail.fiveAdInFeed.getState()) {
            case ERROR:
            case CLOSED:
                adDetail.adStyle = 1;
                break;
            default:
                ((ViewGroup) itemView).removeAllViewsInLayout();
                ((ViewGroup) itemView).addView(adDetail.fiveAdInFeed);
                break;
        }
    }
}
