/*
 * Holds one CoordinateItem as a row of the Item type; ItemViewHolder and its selection subclass
 * cast back to this class to read it.
 */
package jp.lanmezo.coordisnap.recyclerview.model;

import jp.lanmezo.coordisnap.model.data.CoordinateItem;

public class ItemModel extends RecyclerModel {
    public final CoordinateItem coordinateItem;

    public ItemModel(CoordinateItem coordinateItem) {
        this.coordinateItem = coordinateItem;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Item;
    }
}
