/*
 * Row model wrapping one Banner; DetailRecyclerHelper creates it only for a non-null banner.
 */
package jp.lanmezo.coordisnap.detail.model;

import jp.lanmezo.coordisnap.model.data.Banner;

public class CoordinateBannerModel extends DetailItemModel {
    public Banner banner;

    public CoordinateBannerModel(Banner banner) {
        this.banner = banner;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Banner;
    }
}
