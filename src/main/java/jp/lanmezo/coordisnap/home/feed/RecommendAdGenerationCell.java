/*
 * Shows an AdGeneration ad in a feed card. Each bind asks AdGenerationHelper for a new ad view for
 * the HOME frame, stores it on the AdDetail and puts it in the card's ad_target_layout. When no
 * view is created, the row is removed from the adapter.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.view.AdGenerationHelper;

public class RecommendAdGenerationCell extends RecyclerView.ViewHolder {

    public RecommendAdGenerationCell(View itemView) {
        super(itemView);
    }

    /**
     * This shares the feed_card_ad layout with the AdMob card; only its ad_target_layout is
     * filled.
     */
    public static RecommendAdGenerationCell getViewHolder(Fragment fragment, ViewGroup viewGroup) {
        LayoutInflater inflater =  LayoutInflater.from(fragment.getActivity());
        View convertView = inflater.inflate(R.layout.feed_card_ad, viewGroup,false);
        RecommendAdGenerationCell vholder = new RecommendAdGenerationCell(convertView);
        return vholder;
    }

    public void setData(Fragment fragment, Recommend recommend, HomeFeedFragment.MyAdapter adapter, int position) {
        if (recommend.ad != null) {
            AdDetail ad = recommend.ad;
            // A new view is created on every bind, even when ad.adGenerationView already holds
            // one, and the earlier reference is overwritten.
            ad.adGenerationView = AdGenerationHelper.createAdview(fragment.getActivity(), AdGenerationHelper.Frame.HOME);
            if (ad.adGenerationView == null) {
                // The row is removed using the position passed in at bind time, not
                // getAdapterPosition.
                adapter.removeAt(position);
            } else {
                // The view is detached from any other parent before it is added, because a view
                // can have only one parent.
                ViewGroup parentView = (ViewGroup) ad.adGenerationView.getParent();
                if (parentView != null) {
                    parentView.removeView(ad.adGenerationView);
                }
                // Viewを更新
                ViewGroup targetLayout = (ViewGroup) itemView.findViewById(R.id.ad_target_layout);
                targetLayout.removeAllViewsInLayout();
                targetLayout.addView(ad.adGenerationView);
                // The card is made visible whatever state it was in before.
                itemView.setVisibility(View.VISIBLE);
            }
        }
    }
}
