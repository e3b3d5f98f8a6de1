/*
 * Holds one CoordinateItemDetail as a row of type FeaturedItem; FeaturedItemViewHolder casts the
 * model back to this class to read itemDetail.
 */
package jp.lanmezo.coordisnap.recyclerview.model;

import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;

public class FeaturedItemModel extends RecyclerModel {
    public final CoordinateItemDetail itemDetail;
    public FeaturedItemModel(CoordinateItemDetail itemDetail) {
        this.itemDetail = itemDetail;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.FeaturedItem;
    }
}
