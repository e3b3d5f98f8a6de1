/*
 * Builds feed cards for PFXAd ads from the SDK. Two methods inflate the single and double card
 * layouts, each unattached to its container. The two setOnClickListener overloads then fill those
 * views with the ad's text and Picasso-loaded images. Each overload shares one listener across its
 * views, which sends an analytics event tagged with the ad's tag id and hands the tap to the ad.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.GAHelper;

public class AdProFitXHelper {

    public static View createSingleAdview(Context context, ViewGroup container) {
        return LayoutInflater.from(context).inflate(R.layout.feed_card_profitx_single_ad, container, false);
    }

    public static View createDoubleAdview(Context context, ViewGroup container) {
        return LayoutInflater.from(context).inflate(R.layout.feed_card_profitx_double_ad, container, false);
    }

    /**
     * Single-card binding: the short title and service name go into the two text views, the icon
     * into adSponsor and the main image into adImage. There is no null check, so pfxAd must be
     * non-null here.
     */
    public static void setOnClickListener(final PFXAd pfxAd, TextView title, TextView adTile, ImageView adSponsor, ImageView adImage, Button adButton) {
        title.setText(pfxAd.getTitleShort());
        adTile.setText(pfxAd.getServiceName());
        Picasso.with(Application.getContext()).load(pfxAd.getIconImageUrl()).into(adSponsor);
        Picasso.with(Application.getContext()).load(pfxAd.getMainImageUrl()).into(adImage);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action string ends in SINGLE, while the double-card overload sends DOUBLE,
                // so taps from the two layouts are counted apart.
                GAHelper.sendEvent("PROFITX_AD", "RECOMMEND_PROFITX_AD_TAP_SINGLE", "ProFitXTagId=" + pfxAd.getTagid());
                pfxAd.onTap(Application.getContext());
            }
        };
        title.setOnClickListener(onClickListener);
        adTile.setOnClickListener(onClickListener);
        adSponsor.setOnClickListener(onClickListener);
        adImage.setOnClickListener(onClickListener);
        adButton.setOnClickListener(onClickListener);
    }

    /**
     * Double-card binding for one half of a pair, where pfxAd may be null when no ad is available
     * for that slot.
     */
    public static void setOnClickListener(final PFXAd pfxAd, View adblock, TextView adTtile, final ImageView adImage, Button adButton) {
        // A null ad hides the whole block and returns before any view is touched or any listener
        // is set.
        if (pfxAd == null) {
            adblock.setVisibility(View.GONE);
            return;
        }

        // Set visible every time, so a block hidden by an earlier call with null shows again when
        // it is bound to a real ad.
        adblock.setVisibility(View.VISIBLE);

        adTtile.setText(pfxAd.getTitleShort());
        // This layout shows the icon image in adImage, not the main image the single card uses.
        Picasso.with(Application.getContext()).load(pfxAd.getIconImageUrl()).into(adImage);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelper.sendEvent("PROFITX_AD", "RECOMMEND_PROFITX_AD_TAP_DOUBLE", "ProFitXTagId=" + pfxAd.getTagid());
                pfxAd.onTap(Application.getContext());
            }
        };
        adTtile.setOnClickListener(onClickListener);
        adImage.setOnClickListener(onClickListener);
        adButton.setOnClickListener(onClickListener);
    }


}
