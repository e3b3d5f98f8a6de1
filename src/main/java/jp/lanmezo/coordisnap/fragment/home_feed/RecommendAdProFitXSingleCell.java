/*
 * Binds a single ProFitX native ad into a feed card, reusing a holder kept in the view's tag. When
 * an ad is present, setData fills its short title, service name, icon and main image. It also
 * makes every text and image in the card open the ad through one listener, which first logs the
 * tap with the ad's tag id.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.util.GAHelper;

public class RecommendAdProFitXSingleCell {
    private LinearLayout nativeAd;
    private ImageView image;
    private ImageView sponsor;
    private TextView sponsorName;
    private TextView adTitle;
    private TextView checkMore;

    public RecommendAdProFitXSingleCell(View convertView) {
        nativeAd = (LinearLayout) convertView.findViewById(R.id.profitx_native_ad);
        image = (ImageView) convertView.findViewById(R.id.profitx_native_ad_image);
        sponsor = (ImageView) convertView.findViewById(R.id.profitx_native_ad_sponsor_image);
        sponsorName = (TextView) convertView.findViewById(R.id.profitx_native_ad_sponsor_name);
        adTitle = (TextView) convertView.findViewById(R.id.profitx_native_ad_title);
        checkMore = (TextView) convertView.findViewById(R.id.profitx_native_ad_check_more);
    }

    /**
     * A convertView, when given, must come from this method, since its tag is cast to this holder.
     */
    public static View getView(BaseFragment fragment, final AdDetail adDetail, View convertView) {
        RecommendAdProFitXSingleCell cell;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_profitx_single_ad, null);
            cell = new RecommendAdProFitXSingleCell(convertView);
            convertView.setTag(cell);
        } else {
            cell = (RecommendAdProFitXSingleCell) convertView.getTag();
        }
        cell.setData(adDetail);
        return convertView;
    }

    private void setData(final AdDetail adDetail) {
        // No detail or no single ad hides the whole card and leaves the other views as they were.
        if (adDetail == null || adDetail.profitXSingle == null) {
            nativeAd.setVisibility(View.GONE);
            return;
        }
        final PFXAd pfxAd = adDetail.profitXSingle;
        nativeAd.setVisibility(View.VISIBLE);

        adTitle.setText(pfxAd.getTitleShort());
        // The service name fills the sponsor line and the icon fills the sponsor image, while the
        // main image takes the large slot.
        sponsorName.setText(pfxAd.getServiceName());
        Picasso.with(Application.getContext()).load(pfxAd.getIconImageUrl()).into(sponsor);
        Picasso.with(Application.getContext()).load(pfxAd.getMainImageUrl()).into(image);


        // A new listener on each bind keeps a recycled card tied to the ad it shows now.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent(Application.getContext(), "PROFITX_AD", "RECOMMEND_PROFITX_AD_TAP_SINGLE", "ProFitXTagId=" + pfxAd.getTagid());
                pfxAd.onTap(Application.getContext());
            }
        };


        // Five views share the one listener, so a tap anywhere on the card counts as the same ad
        // tap.
        adTitle.setOnClickListener(onClick);
        sponsorName.setOnClickListener(onClick);
        sponsor.setOnClickListener(onClick);
        image.setOnClickListener(onClick);
        checkMore.setOnClickListener(onClick);
    }
}
