/*
 * Row model for one recommended shop item; a coordinate with N recommended items yields N of these
 * rows.
 */
package jp.lanmezo.coordisnap.detail.model;

import jp.lanmezo.coordisnap.model.data.ShopItem;

public class RecommendedShopItemModel extends DetailItemModel {
    public ShopItem shopItem;

    public RecommendedShopItemModel(ShopItem shopItem) {
        this.shopItem = shopItem;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.RecommendedShopItem;
    }
}
