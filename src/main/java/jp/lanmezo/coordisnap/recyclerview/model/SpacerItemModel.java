/*
 * Full-span row of the Spacer type that carries nothing but a size in dp.
 */
package jp.lanmezo.coordisnap.recyclerview.model;

public class SpacerItemModel extends RecyclerModel {
    public final int sizeInDp;

    public SpacerItemModel(int sizeInDp) {
        this.sizeInDp = sizeInDp;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Spacer;
    }
}
