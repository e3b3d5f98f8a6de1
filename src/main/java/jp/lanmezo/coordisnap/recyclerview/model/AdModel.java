/*
 * Wraps an AdDetail as a list row and turns its numeric adStyle into a view type, so the row's
 * type follows the same style codes that AdViewHolder uses to build the ad view.
 */
package jp.lanmezo.coordisnap.recyclerview.model;

import jp.lanmezo.coordisnap.model.data.AdDetail;

public class AdModel extends RecyclerModel {
    public final AdDetail adDetail;

    public AdModel(AdDetail adDetail) {
        this.adDetail = adDetail;
    }

    /**
     * Style 1 gives AdMob, 2 gives AdGeneration and 10 gives Five; any other value, such as 3,
     * stays Unknown.
     */
    public static ItemViewType getItemViewType(AdDetail adDetail) {
        ItemViewType type = ItemViewType.Unknown;
        switch (adDetail.adStyle) {
            case 1:
                type = ItemViewType.AdMob;
                break;
            case 2:
                type = ItemViewType.AdGeneration;
                break;
            case 10:
                type = ItemViewType.Five;
                break;
        }
        return type;
    }

    @Override
    public ItemViewType getItemViewType() {
        return getItemViewType(adDetail);
    }
}
