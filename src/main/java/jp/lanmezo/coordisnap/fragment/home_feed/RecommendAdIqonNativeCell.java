/*
 * Binds one iQON native ad into a recycled feed card. getView inflates the card layout only when
 * no view is handed in, keeps the looked-up child views in a holder stored as the view's tag, and
 * then calls setData. setData either hides the card or fills its title, sponsor name and two
 * images. It then wires every tappable child to one listener that logs the tap to analytics and
 * passes it on to the ad unit.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.vasily.iqon.ad.Unit;

public class RecommendAdIqonNativeCell {
    private ViewGroup nativeAd;
    private ImageView image;
    private ImageView sponsor;
    private TextView sponsorName;
    private TextView adTitle;
    private TextView checkMore;

    public RecommendAdIqonNativeCell(View convertView) {
        nativeAd = (ViewGroup) convertView.findViewById(R.id.iqon_native_ad);
        image = (ImageView) convertView.findViewById(R.id.iqon_native_ad_image);
        sponsor = (ImageView) convertView.findViewById(R.id.iqon_native_ad_sponsor_image);
        sponsorName = (TextView) convertView.findViewById(R.id.iqon_native_ad_sponsor_name);
        adTitle = (TextView) convertView.findViewById(R.id.iqon_native_ad_title);
        checkMore = (TextView) convertView.findViewById(R.id.iqon_native_ad_check_more);
    }

    /**
     * A non-null convertView must have been produced by this same method, since its tag is cast
     * back to this holder class.
     */
    public static View getView(BaseFragment fragment, final AdDetail adDetail, View convertView) {
        RecommendAdIqonNativeCell cell;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_iqon_native_ad, null);
            cell = new RecommendAdIqonNativeCell(convertView);
            convertView.setTag(cell);
        } else {
            cell = (RecommendAdIqonNativeCell) convertView.getTag();
        }
        cell.setData(adDetail);
        return convertView;
    }

    private void setData(final AdDetail adDetail) {
        // With no detail or no iQON unit, only the ad container is hidden and the child views keep
        // whatever they showed before.
        if(adDetail==null||adDetail.iQonAdDetail == null){
            nativeAd.setVisibility(View.GONE);
            return;
        }

        final Unit unit = adDetail.iQonAdDetail;
        nativeAd.setVisibility(View.VISIBLE);

        adTitle.setText(unit.getTitle());
        sponsorName.setText(unit.getSponsorName());

        Picasso.with(Application.getContext()).load(unit.getUrlImageSponsor()).into(sponsor);
        Picasso.with(Application.getContext()).load(unit.getUrlImageBig()).into(image);

        // The listener is rebuilt and reattached on every bind, so a recycled card always reports
        // and opens the ad it shows now, not the one bound before.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GAHelper.sendEvent(Application.getContext(), "IQON_NATIVE_AD", "RECOMMEND_IQON_NATIVE_AD_TAP", "iqonAdPlacementId=" + adDetail.iqonAdPlacementId);
                unit.onClick(Application.getContext());
            }
        };

        adTitle.setOnClickListener(onClick);
        sponsorName.setOnClickListener(onClick);
        sponsor.setOnClickListener(onClick);
        image.setOnClickListener(onClick);
        checkMore.setOnClickListener(onClick);


    }
}
