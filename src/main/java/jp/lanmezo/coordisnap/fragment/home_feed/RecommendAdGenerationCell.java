/*
 * Fills a feed ad card with the ad view cached on the AdDetail, creating that view on first use,
 * so a row bound to a new or recycled card shows the same ad view.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.view.AdGenerationHelper;

public class RecommendAdGenerationCell {
    public static View getView(BaseFragment baseFragment, AdDetail detail, View view) {
        if (view == null) {
            view = LayoutInflater.from(baseFragment.getActivity()).inflate(R.layout.feed_card_ad, null);
        }

        // If creation returns null the field stays null, so creation is tried again on every bind,
        // and setData hides the card in the meantime.
        if (detail.adGenerationView == null) {
            detail.adGenerationView = AdGenerationHelper.createAdview(baseFragment.getActivity(), AdGenerationHelper.Frame.HOME);
        }
        setData(detail, (ViewGroup) view);
        return view;
    }

    private static void setData(AdDetail detail, ViewGroup container) {
        if (detail.adGenerationView == null) {
            // 表示させない
            container.setVisibility(View.GONE);
        } else {
            // 既にparentがある場合はremove
            ViewGroup vup = (ViewGroup) detail.adGenerationView.getParent();
            if (vup != null) {
                vup.removeView(detail.adGenerationView);
            }
            // Emptying the container leaves the ad as its only child, and VISIBLE undoes a GONE
            // set by an earlier bind of this recycled card.
            container.removeAllViewsInLayout();
            container.addView(detail.adGenerationView);
            container.setVisibility(View.VISIBLE);
        }
    }
}
