/*
 * Row model carrying an ad's details to the ad row; its view type is Ad.
 */
package jp.lanmezo.coordisnap.detail.model;

import jp.lanmezo.coordisnap.model.data.AdDetail;

public class AdModel extends DetailItemModel {

    public final AdDetail ad;

    public AdModel(AdDetail ad) {
        this.ad = ad;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Ad;
    }
}
