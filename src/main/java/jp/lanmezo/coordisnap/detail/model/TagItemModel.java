/*
 * Row model holding all tags as one row, added only when the tag list is non-empty.
 */
package jp.lanmezo.coordisnap.detail.model;

import java.util.List;

public class TagItemModel extends DetailItemModel {
    public final List<String> tags;

    public TagItemModel(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Tag;
    }
}
