/*
 * Row model holding a coordinate's whole item list as a single row, added only when that list is
 * non-null and non-empty.
 */
package jp.lanmezo.coordisnap.detail.model;

import java.util.List;

import jp.lanmezo.coordisnap.model.data.CoordinateItem;

public class CoordinateItemModel extends DetailItemModel {
    public List<CoordinateItem> items;

    public CoordinateItemModel(List<CoordinateItem> items) {
        this.items = items;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.CoordinateItem;
    }
}
