/*
 * Carries one Collection as a list row whose view type is always Collection, which the enum marks
 * full-span.
 */
package jp.lanmezo.coordisnap.recyclerview.model;

import jp.lanmezo.coordisnap.model.data.Collection;

public class CollectionModel extends RecyclerModel {
    public final Collection collection;

    public CollectionModel(Collection collection) {
        this.collection = collection;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Collection;
    }
}
