/*
 * Shows up to two ProFitX native ads side by side. The constructor finds two cell groups and looks
 * up the same child IDs inside each, so one sub-layout serves both slots. setData shows the
 * container when ad A or ad B is present and hands each ad, with its cell's views, to
 * AdProFitXHelper. Otherwise it hides the container.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.view.AdProFitXHelper;
import jp.lanmezo.coordisnap.view.SquareWidthImageView;

public class RecommendAdProFitXDoubleCell extends RecyclerView.ViewHolder {

    private final LinearLayout nativeAd;
    private final ViewGroup nativeAdCell1, nativeAdCell2;
    private final SquareWidthImageView image1, image2;
    private final TextView adTitle1, adTitle2;
    private final Button checkMore1, checkMore2;

    public RecommendAdProFitXDoubleCell(View convertView) {
        super(convertView);
        nativeAd = (LinearLayout) convertView.findViewById(R.id.profitx_native_ad);
        nativeAdCell1 = (ViewGroup) convertView.findViewById(R.id.profitx_native_ad_1);
        nativeAdCell2 = (ViewGroup) convertView.findViewById(R.id.profitx_native_ad_2);
        // Each lookup starts from its own cell because both cells use identical child IDs, and
        // searching from convertView would return the first cell's views twice.
        image1 = (SquareWidthImageView) nativeAdCell1.findViewById(R.id.profitx_native_ad_image);
        image2 = (SquareWidthImageView) nativeAdCell2.findViewById(R.id.profitx_native_ad_image);
        adTitle1 = (TextView) nativeAdCell1.findViewById(R.id.profitx_native_ad_title);
        adTitle2 = (TextView) nativeAdCell2.findViewById(R.id.profitx_native_ad_title);
        checkMore1 = (Button) nativeAdCell1.findViewById(R.id.profitx_native_ad_check_more);
        checkMore2 = (Button) nativeAdCell2.findViewById(R.id.profitx_native_ad_check_more);
    }

    public static RecommendAdProFitXDoubleCell getViewHolder(Fragment fragment, ViewGroup parent) {
        return new RecommendAdProFitXDoubleCell(
                LayoutInflater
                        .from(fragment.getActivity())
                        .inflate(R.layout.home_card_profitx_double_ad, parent, false)
        );
    }

    public void setData(Recommend recommend) {
        // A null Recommend leaves visibility and bindings as the previous bind set them.
        if (recommend != null) {
            final AdDetail adDetail = recommend.ad;
            // The card shows when at least one of the two ads exists, so A may be null while B is
            // set, or the reverse.
            if (adDetail != null && (adDetail.profitXDoubleA != null || adDetail.profitXDoubleB != null)) {
                nativeAd.setVisibility(View.VISIBLE);
                // Both slots are passed on even when one ad is null, and how a null ad is handled
                // is left to AdProFitXHelper.
                AdProFitXHelper.setOnClickListener(adDetail.profitXDoubleA, nativeAdCell1, adTitle1, image1, checkMore1);
                AdProFitXHelper.setOnClickListener(adDetail.profitXDoubleB, nativeAdCell2, adTitle2, image2, checkMore2);
            } else {
                nativeAd.setVisibility(View.GONE);
            }
        }
    }
}
