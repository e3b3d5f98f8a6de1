/*
 * Groups a list of CoordinateItemDetail into one full-span row of type RecommendedItem; the
 * constructor keeps the given list reference as it is.
 */
package jp.lanmezo.coordisnap.recyclerview.model;

import java.util.List;

import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;

public class RecommendedItemModel extends RecyclerModel {
    public final List<CoordinateItemDetail> items;

    public RecommendedItemModel(List<CoordinateItemDetail> items) {
        this.items = items;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.RecommendedItem;
    }
}
