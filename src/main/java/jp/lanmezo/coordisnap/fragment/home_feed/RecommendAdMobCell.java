/*
 * Shows an AdMob ad view inside a feed card. The ad view is created once per AdDetail and cached
 * on the detail so later binds reuse it, and the card is hidden when no ad view could be made.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.view.AdMobHelper;

public class RecommendAdMobCell {
    public static View getView(BaseFragment fragment, AdDetail adDetail, View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_ad, null);
        }
        if (adDetail.adMob == null) {
            adDetail.adMob = AdMobHelper.createAdview(fragment.getActivity(), adDetail);
        }
        setData(adDetail, (ViewGroup) convertView);
        return convertView;
    }

    private static void setData(AdDetail adDetail, ViewGroup convertView) {
        if (adDetail.adMob == null) {
            convertView.setVisibility(View.GONE);
        } else {
            // An Android view can have only one parent, so the cached ad is detached from any card
            // it was placed in before it is added here.
            ViewGroup parent = (ViewGroup)adDetail.adMob.getParent();
            if (parent != null) {
                parent.removeView(adDetail.adMob);
            }
            // Empties the recycled card first so it holds only this ad.
            convertView.removeAllViewsInLayout();
            convertView.addView(adDetail.adMob);
            convertView.setVisibility(View.VISIBLE);
        }
    }
}
