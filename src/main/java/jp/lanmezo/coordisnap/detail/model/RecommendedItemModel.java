/*
 * Holds three recommended item details for the detail list and reports the RecommendedItem view
 * type.
 */
package jp.lanmezo.coordisnap.detail.model;

import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;

public class RecommendedItemModel extends DetailItemModel {

    public CoordinateItemDetail item1;
    public CoordinateItemDetail item2;
    public CoordinateItemDetail item3;

    /**
     * RecommendedItemViewHolder reads item1 to item3 in order and calls bindLayout on each without
     * a null check, so none may be null.
     */
    public RecommendedItemModel(CoordinateItemDetail item1, CoordinateItemDetail item2, CoordinateItemDetail item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.RecommendedItem;
    }
}
