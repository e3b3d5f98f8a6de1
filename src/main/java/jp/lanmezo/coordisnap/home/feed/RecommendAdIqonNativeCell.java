/*
 * Shows one IQON native ad unit as a feed card. getViewHolder inflates the card and the
 * constructor caches its views. setData fills the title, the sponsor name and two images from the
 * Unit held in the Recommend's AdDetail, and Picasso loads the images. All five visible parts
 * share one click listener, which logs an analytics event and then passes the click to the unit.
 * Without a unit the ad container is hidden.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.vasily.iqon.ad.Unit;

public class RecommendAdIqonNativeCell extends RecyclerView.ViewHolder {

    private final ViewGroup nativeAd;
    private final ImageView image;
    private final ImageView sponsor;
    private final TextView sponsorName;
    private final TextView adTitle;
    private final Button checkMore;

    public RecommendAdIqonNativeCell(View convertView) {
        super(convertView);
        nativeAd = (ViewGroup) convertView.findViewById(R.id.iqon_native_ad);
        image = (ImageView) convertView.findViewById(R.id.iqon_native_ad_image);
        sponsor = (ImageView) convertView.findViewById(R.id.iqon_native_ad_sponsor_image);
        sponsorName = (TextView) convertView.findViewById(R.id.iqon_native_ad_sponsor_name);
        adTitle = (TextView) convertView.findViewById(R.id.iqon_native_ad_title);
        checkMore = (Button) convertView.findViewById(R.id.iqon_native_ad_check_more);
    }

    /**
     * Inflates with the fragment's activity as context, so the fragment must be attached, since
     * getActivity returns null otherwise.
     */
    public static RecommendAdIqonNativeCell getViewHolder(Fragment fragment, ViewGroup parent) {
        return new RecommendAdIqonNativeCell(
                LayoutInflater
                        .from(fragment.getActivity())
                        .inflate(R.layout.feed_card_iqon_native_ad, parent, false)
        );
    }

    public void setData(Recommend recommend) {
        // A null Recommend skips both branches, so the cell keeps its earlier visibility and
        // listeners.
        if (recommend != null) {
            final AdDetail adDetail = recommend.ad;
            if (adDetail != null && adDetail.iQonAdDetail != null) {
                final Unit unit = adDetail.iQonAdDetail;

                // Visibility is set back explicitly because a recycled holder may have been hidden
                // by an earlier bind that had no ad.
                nativeAd.setVisibility(View.VISIBLE);
                adTitle.setText(unit.getTitle());
                sponsorName.setText(unit.getSponsorName());
                // Picasso loads asynchronously, and a new into() call on the same recycled view
                // replaces that view's pending request.
                Picasso.with(Application.getContext()).load(unit.getUrlImageSponsor()).into(sponsor);
                Picasso.with(Application.getContext()).load(unit.getUrlImageBig()).into(image);

                // A new listener is built on each bind and captures this adDetail and unit, so
                // after recycling every tap reports the ad that was bound last. The event label
                // carries the placement ID.
                final View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GAHelper.sendEvent("IQON_NATIVE_AD", "RECOMMEND_IQON_NATIVE_AD_TAP", "iqonAdPlacementId=" + adDetail.iqonAdPlacementId);
                        unit.onClick(Application.getContext());
                    }
                };
                adTitle.setOnClickListener(onClick);
                sponsorName.setOnClickListener(onClick);
                sponsor.setOnClickListener(onClick);
                image.setOnClickListener(onClick);
                checkMore.setOnClickListener(onClick);
            } else {
                // Only the inner ad container is hidden, and the holder's root view stays in the
                // list.
                nativeAd.setVisibility(View.GONE);
            }
        }
    }

}
