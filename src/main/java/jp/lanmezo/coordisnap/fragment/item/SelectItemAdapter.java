/*
 * Grid adapter for picking items, where position 0 is an "add item" cell and positions 1 to n map
 * to items 0 to n-1. Selection lives in the shared selectItems list and is matched by item id.
 * Tapping a cell toggles its membership, flips the check mark and reports the change through
 * OnItemClickListener. The add cell launches ItemUpLoadActivity with REQUEST_ITEM_UPLOAD, so the
 * result comes back to the fragment's onActivityResult.
 */
package jp.lanmezo.coordisnap.fragment.item;

import android.view.View;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.ItemUpLoadActivity;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.view.Dimmer;

public class SelectItemAdapter extends ListItemAdapter {

    /**
     * Shared with the fragment and its host activity, so additions and removals here are seen
     * there too.
     */
    List<CoordinateItem> selectItems;
    SelectListItemFragment.OnItemClickListener listener;

    public SelectItemAdapter(ItemListFragment fragment, List<CoordinateItem> items,
        List<CoordinateItem> selectItems, SelectListItemFragment.OnItemClickListener listener) {

        super(fragment, items);
        this.selectItems = selectItems;
        this.listener = listener;
    }

    // One extra cell at the top for the "add item" button
    @Override
    public int getCount() {
        // With five items this returns 6, and the last position, 5, reads items.get(4).
        return super.getCount() + 1;
    }

    @Override
    protected void setData(final int position, final ViewHolder holder) {

        if (position == 0) {
            // Every view that an item cell might have shown is reset, because this cell may be a
            // recycled one.
            holder.imageView.setImageResource(R.drawable.plus);
            holder.addText.setVisibility(View.VISIBLE);
            holder.categoryText.setVisibility(View.GONE);
            holder.brandText.setVisibility(View.GONE);
            holder.colorText.setVisibility(View.GONE);
            holder.checkMark.setVisibility(View.GONE);
            holder.colorImage.setVisibility(View.GONE);

            Dimmer.setDimmer(holder.imageView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemUpLoadActivity.startItemUpLoadActivity(fragment,
                        SelectListItemFragment.REQUEST_ITEM_UPLOAD,
                        ItemUpLoadActivity.FromWhere.COORDI_COORDI_POST);
                }
            });
        } else {

            holder.addText.setVisibility(View.GONE);

            // Item positions are shifted by one because of the add cell
            final CoordinateItem item = items.get(position - 1);
            setHolderItem(holder, item);

            // The check mark is recomputed on each bind so recycled cells show the current
            // selection.
            holder.checkMark.setVisibility(isContainSelectItem(item) ? View.VISIBLE : View.GONE);

            Dimmer.setDimmer(holder.imageView, item.thumbnail != null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemTap(holder, item);
                }
            });
        }

    }

    private void itemTap(ViewHolder holder, CoordinateItem item) {

        // Each tap toggles the item: it is removed if selected, added if not, and the listener is
        // told after the list changes.
        if (isContainSelectItem(item)) {
            removeSelectItem(item);
            holder.checkMark.setVisibility(View.GONE);
            listener.OnDeleteItem(item);
        } else {
            selectItems.add(item);
            holder.checkMark.setVisibility(View.VISIBLE);
            listener.OnAddItem(item);
        }
    }

    /**
     * Matches by id rather than by reference, so a separately parsed copy of the same item, such
     * as an uploaded CoordinateItemDetail, counts as selected.
     */
    private boolean isContainSelectItem(CoordinateItem coodinateItem) {

        for (CoordinateItem item : selectItems) {
            if (item.id == coodinateItem.id) {
                return true;
            }
        }
        return false;
    }

    private void removeSelectItem(CoordinateItem removeItem) {

        for (int i = 0; i < selectItems.size(); i++) {
            CoordinateItem item = selectItems.get(i);
            if (item.id == removeItem.id) {
                // Returns right after removing, so only the first entry with a matching id is
                // removed and the loop never continues over shifted indexes.
                selectItems.remove(i);
                return;
            }
        }
    }
}
