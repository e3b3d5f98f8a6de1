/*
 * Binds two ProFitX native ads side by side into one feed card, as slots A and B, reusing a holder
 * stored in the view's tag. setData hides the whole card when both ads are missing. Otherwise each
 * half is shown or hidden on its own and gets its ad's short title and icon image. Its title,
 * image and check-more text are wired to a listener that logs a tap event carrying the ad's tag id
 * and then forwards the tap to that ad.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.SquareWidthImageView;

public class RecommendAdProFitXDoubleCell {
    private LinearLayout nativeAd;
    private LinearLayout nativeAdCell1;
    private LinearLayout nativeAdCell2;
    private SquareWidthImageView image1;
    private SquareWidthImageView image2;
    private TextView adTitle1;
    private TextView adTitle2;
    private TextView checkMore1;
    private TextView checkMore2;

    public RecommendAdProFitXDoubleCell(View convertView) {
        nativeAd = (LinearLayout) convertView.findViewById(R.id.profitx_native_ad);
        nativeAdCell1 = (LinearLayout) convertView.findViewById(R.id.profitx_native_ad_1);
        nativeAdCell2 = (LinearLayout) convertView.findViewById(R.id.profitx_native_ad_2);
        image1 = (SquareWidthImageView) convertView.findViewById(R.id.profitx_native_ad_image_1);
        image2 = (SquareWidthImageView) convertView.findViewById(R.id.profitx_native_ad_image_2);
        adTitle1 = (TextView) convertView.findViewById(R.id.profitx_native_ad_title_1);
        adTitle2 = (TextView) convertView.findViewById(R.id.profitx_native_ad_title_2);
        checkMore1 = (TextView) convertView.findViewById(R.id.profitx_native_ad_check_more_1);
        checkMore2 = (TextView) convertView.findViewById(R.id.profitx_native_ad_check_more_2);
    }

    /**
     * A non-null convertView must come from this method, as its tag is cast back to this holder.
     */
    public static View getView(BaseFragment fragment, final AdDetail adDetail, View convertView) {
        RecommendAdProFitXDoubleCell cell;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_card_profitx_double_ad, null);
            cell = new RecommendAdProFitXDoubleCell(convertView);
            convertView.setTag(cell);
        } else {
            cell = (RecommendAdProFitXDoubleCell) convertView.getTag();
        }
        cell.setData(adDetail);
        return convertView;
    }

    private void setData(final AdDetail adDetail) {
        // The whole card is hidden when there is no detail, or when both profitXDoubleA and
        // profitXDoubleB are null. Otherwise each half below sets its own visibility.
        if (adDetail == null || (adDetail.profitXDoubleA == null && adDetail.profitXDoubleB == null)) {
            nativeAd.setVisibility(View.GONE);
            return;
        }
        nativeAd.setVisibility(View.VISIBLE);
        {
            // Slot A fills only the first half. Its visibility is set on every bind, so a recycled
            // card never keeps a half from an earlier ad.
            final PFXAd pfxAd = adDetail.profitXDoubleA;
            if (pfxAd == null) {
                nativeAdCell1.setVisibility(View.GONE);
            } else {
                nativeAdCell1.setVisibility(View.VISIBLE);
                adTitle1.setText(pfxAd.getTitleShort());


                Picasso.with(Application.getContext()).load(pfxAd.getIconImageUrl()).into(image1);


                // Each half gets its own listener that captures its own ad, so a tap on the first
                // half reports DOUBLE_A and taps ad A, never ad B.
                View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GAHelper.sendEvent(Application.getContext(), "PROFITX_AD", "RECOMMEND_PROFITX_AD_TAP_DOUBLE_A", "ProFitXTagId=" + pfxAd.getTagid());
                        pfxAd.onTap(Application.getContext());
                    }
                };


                adTitle1.setOnClickListener(onClick);
                image1.setOnClickListener(onClick);
                checkMore1.setOnClickListener(onClick);
            }
        }
        {
            // Slot B mirrors slot A for the second half. For example, with A set and B null, the
            // card and the first half are visible and the second half is gone; with both null, the
            // early return above hides the card before either block runs.
            final PFXAd pfxAd = adDetail.profitXDoubleB;
            if (pfxAd == null) {
                nativeAdCell2.setVisibility(View.GONE);
            } else {
                nativeAdCell2.setVisibility(View.VISIBLE);
                adTitle2.setText(pfxAd.getTitleShort());


                Picasso.with(Application.getContext()).load(pfxAd.getIconImageUrl()).into(image2);


                View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event label differs from slot A only in the DOUBLE_B suffix, which
                        // keeps taps on the two halves apart in analytics.
                        GAHelper.sendEvent(Application.getContext(), "PROFITX_AD", "RECOMMEND_PROFITX_AD_TAP_DOUBLE_B", "ProFitXTagId=" + pfxAd.getTagid());
                        pfxAd.onTap(Application.getContext());
                    }
                };


                adTitle2.setOnClickListener(onClick);
                image2.setOnClickListener(onClick);
                checkMore2.setOnClickListener(onClick);
            }
        }
    }
}
