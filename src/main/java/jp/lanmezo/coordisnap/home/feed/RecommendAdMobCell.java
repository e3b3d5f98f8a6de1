/*
 * Shows an AdMob ad in a feed card. The ad view is created once per AdDetail through AdMobHelper
 * and cached on it, and each bind moves that cached view into the card's ad_target_layout. When no
 * view can be created, the row is removed from the adapter.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.view.AdMobHelper;

public class RecommendAdMobCell extends RecyclerView.ViewHolder {
    public RecommendAdMobCell(View itemView) {
        super(itemView);
    }

    public static RecommendAdMobCell getViewHolder(Fragment fragment, ViewGroup viewGroup) {
        Activity context = fragment.getActivity();
        LayoutInflater inflater =  LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.feed_card_ad, viewGroup,false);
        RecommendAdMobCell vholder = new RecommendAdMobCell(convertView);
        return vholder;
    }

    /**
     * A null recommend or ad leaves the card unchanged.
     */
    public void setData(Fragment fragment, Recommend recommend, HomeFeedFragment.MyAdapter adapter, int position) {
        if (recommend != null && recommend.ad != null) {

            AdDetail ad = recommend.ad;

            // AdMob
            if (ad.adMob == null) {
                // The view is created only while the cache is empty, so later binds of the same
                // AdDetail reuse it.
                ad.adMob = AdMobHelper.createAdview(fragment.getActivity(), ad);
            }

            if (ad.adMob == null) {
                // Creation failed on this bind, so the row is dropped using the position passed in
                // at bind time.
                adapter.removeAt(position);
            } else {
                // The cached view may still sit in another holder that showed this ad before, so
                // it is detached there before it is added here.
                ViewGroup parentView = (ViewGroup) ad.adMob.getParent();
                if (parentView != null) {
                    parentView.removeView(ad.adMob);
                }
                // Viewを更新
                ViewGroup targetLayout = (ViewGroup) itemView.findViewById(R.id.ad_target_layout);
                targetLayout.removeAllViewsInLayout();
                targetLayout.addView(ad.adMob);
            }
        }
    }
}
