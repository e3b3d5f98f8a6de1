/*
 * Shows a single ProFitX native ad card. getViewHolder inflates it, and the constructor caches the
 * title, sponsor name, sponsor image, main image and button. When AdDetail has profitXSingle,
 * setData shows the container and passes the ad with those views to AdProFitXHelper. Otherwise it
 * hides the container.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.view.AdProFitXHelper;

public class RecommendAdProFitXSingleCell extends RecyclerView.ViewHolder {

    private final LinearLayout nativeAd;
    private final ImageView image;
    private final ImageView sponsor;
    private final TextView sponsorName;
    private final TextView adTitle;
    private final Button checkMore;

    public RecommendAdProFitXSingleCell(View convertView) {
        super(convertView);
        nativeAd = (LinearLayout) convertView.findViewById(R.id.profitx_native_ad);
        image = (ImageView) convertView.findViewById(R.id.profitx_native_ad_image);
        sponsor = (ImageView) convertView.findViewById(R.id.profitx_native_ad_sponsor_image);
        sponsorName = (TextView) convertView.findViewById(R.id.profitx_native_ad_sponsor_name);
        adTitle = (TextView) convertView.findViewById(R.id.profitx_native_ad_title);
        checkMore = (Button) convertView.findViewById(R.id.profitx_native_ad_check_more);
    }

    /**
     * The fragment must be attached, because its activity supplies the inflater's context.
     */
    public static RecommendAdProFitXSingleCell getViewHolder(Fragment fragment, ViewGroup parent) {
        return new RecommendAdProFitXSingleCell(
                LayoutInflater
                        .from(fragment.getActivity())
                        .inflate(R.layout.home_card_profitx_single_ad, parent, false)
        );
    }

    public void setData(Recommend recommend) {
        if (recommend != null) {
            final AdDetail adDetail = recommend.ad;
            if (adDetail != null && adDetail.profitXSingle != null) {
                nativeAd.setVisibility(View.VISIBLE);
                // Unlike the double cell, this call passes two text views and two image views, the
                // sponsor ones included.
                AdProFitXHelper.setOnClickListener(adDetail.profitXSingle, adTitle, sponsorName, sponsor, image, checkMore);
            } else {
                // Hiding matters for recycled holders that showed an ad earlier, while a null
                // Recommend skips both branches.
                nativeAd.setVisibility(View.GONE);
            }
        }
    }
}
