/*
 * Shows one ad row inside a full_span container. The first populate builds an ad view for the
 * model's adStyle and adds it to the container, and later populates reuse that view. Five movie
 * ads also get their data refreshed on every populate, using the parent's current width.
 */
package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.recyclerview.model.AdModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.view.AdFiveMovieHelper;
import jp.lanmezo.coordisnap.view.AdGenerationHelper;
import jp.lanmezo.coordisnap.view.AdMobHelper;

public class AdViewHolder extends RecyclerGridViewHolder {

    private final ViewGroup parent;
    private final Fragment fragment;
    /**
     * Set after the first createAdView call even when it returned null, so an unmatched style is
     * never retried and a recycled holder never adds a second ad view.
     */
    private boolean adViewCreated;

    private AdViewHolder(View itemView, Fragment fragment, ViewGroup parent) {
        super(itemView);
        this.parent = parent;
        this.fragment = fragment;
    }

    /**
     * Inflates full_span without attaching it; parent is kept for createAdView and the Five data
     * step.
     */
    public static RecyclerGridViewHolder create(ViewGroup parent, Fragment fragment) {
        View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.full_span, parent, false);
        return new AdViewHolder(itemView, fragment, parent);
    }

    @Override
    public void populate(RecyclerModel model) {
        AdModel adModel = (AdModel) model;
        if (!adViewCreated) {
            final View adView = createAdView(adModel);
            adViewCreated = true;
            if (adView != null) {
                ((ViewGroup) itemView).addView(adView);
            }
        }
        // Runs on every bind, not only the first, so the Five data follows the current model and
        // parent width.
        if (adModel.adDetail.isFiveMovieAd()) {
            AdFiveMovieHelper.setData(fragment.getContext(), itemView, adModel.adDetail, parent.getWidth());
        }
    }

    private View createAdView(AdModel adModel) {
        View view = null;
        // Uses the same codes as AdModel.getItemViewType; any other style leaves view null, so
        // nothing is added.
        switch (adModel.adDetail.adStyle) {
            case 1:
                view = AdMobHelper.createAdview(fragment.getActivity(), adModel.adDetail);
                break;
            case 2:
                view = AdGenerationHelper.createAdview(fragment.getActivity(), AdGenerationHelper.Frame.LIST);
                break;
            case 10:
                view = AdFiveMovieHelper.createAdview(fragment.getActivity(), parent);
                break;
        }
        return view;
    }
}
