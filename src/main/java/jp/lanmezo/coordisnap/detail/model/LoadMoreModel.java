/*
 * Stateless placeholder row shown until the detail result arrives.
 */
package jp.lanmezo.coordisnap.detail.model;

public class LoadMoreModel extends DetailItemModel {
    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.LoadMore;
    }
}
