/*
 * Shows one ad inside a detail-list row. create inflates the ad_layout container, and populate
 * adds an ad view chosen by the model's ad style, but only the first time it runs for this holder.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.AdModel;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.view.AdGenerationHelper;
import jp.lanmezo.coordisnap.view.AdMobHelper;

public class AdItemViewHolder extends DetailItemViewHolder {

    public AdItemViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
    }

    public static DetailItemViewHolder create(ViewGroup parent, Activity activity) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ad_layout, parent, false);
        return new AdItemViewHolder(view, activity);
    }

    /**
     * Set to true whether or not a view was built, so a style that yields no view is not retried
     * on later binds either.
     */
    private boolean adViewCreated;

    @Override
    public void populate(DetailItemModel detailItemModel) {
        AdModel model = (AdModel) detailItemModel;
        if (!adViewCreated) {
            View adview = createAdView(model);
            adViewCreated = true;
            if (adview != null) {
                ((ViewGroup) itemView).addView(adview);
            }
        }
    }

    private View createAdView(AdModel model) {
        View adView = null;
        // Style 1 asks AdMobHelper for a view built from the model's ad, and style 2 asks
        // AdGenerationHelper for its detail-frame view. Any other value leaves null, so populate
        // adds nothing.
        switch (model.ad.adStyle) {
            case 1:
                adView = AdMobHelper.createAdview(activity, model.ad);
                break;
            case 2:
                adView = AdGenerationHelper.createAdview(activity, AdGenerationHelper.Frame.DETAIL);
                break;
        }
        return adView;
    }
}
