/*
 * Extends the item cell with a check mark that toggles whether the item is in a shared selection
 * list, and tells the listener about each add or removal. Membership is decided by id, so a
 * different object with the same id counts as selected. The list is the caller's own, so changes
 * made here are visible to whoever passed it in.
 */
package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.item.OnItemClickListener;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;

import org.apache.commons.lang3.StringUtils;

public class ItemSelectionViewHolder extends ItemViewHolder {
    private final View checkMark;
    final List<CoordinateItem> selectItems;
    final OnItemClickListener listener;

    public ItemSelectionViewHolder(View itemView, Fragment fragment, List<CoordinateItem> selectItems, OnItemClickListener listener) {
        super(itemView, fragment);
        this.selectItems = selectItems;
        this.listener = listener;
        checkMark = itemView.findViewById(R.id.category_check_image);
    }

    @NonNull
    @Override
    protected View.OnClickListener getItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a selected item removes it and hides the mark; otherwise the tap
                // appends current and shows the mark. In both cases the listener is told after the
                // list has changed.
                if (isItemSelected()) {
                    removeSelectItem(current); // リストから外す
                    checkMark.setVisibility(View.GONE);
                    listener.onDeleteItem(current);
                } else {
                    selectItems.add(current); // リストに追加
                    checkMark.setVisibility(View.VISIBLE);
                    listener.onAddItem(current);
                }
            }

            // Removes only the first entry whose id matches; any later duplicates by id stay in
            // the list.
            private void removeSelectItem(CoordinateItem item) {
                for (int i = 0; i < selectItems.size(); i++) {
                    final CoordinateItem selectItem = selectItems.get(i);
                    if (selectItem.id == item.id) {
                        selectItems.remove(i);
                        break;
                    }
                }
            }
        };
    }

    @Override
    protected void setInformation() {
        // Brand users see a non-empty item title; everyone else, including when getUserInfo is
        // null, gets the brand or subcategory text from ItemViewHolder.
        if (LoginUser.getUserInfo() != null && LoginUser.getUserInfo().user.isBrand() && StringUtils.isNotEmpty(current.title)) {
            setInfoTextTitleAndVisible(current.title);
        } else super.setInformation();
    }

    private boolean isItemSelected() {
        for (CoordinateItem selectItem : selectItems) {
            if (selectItem.id == current.id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void populate(RecyclerModel model) {
        super.populate(model);
        // Runs after super.populate has set current, so the check mark reflects the item just
        // bound.
        checkMark.setVisibility(isItemSelected() ? View.VISIBLE : View.GONE);
    }

    public static RecyclerGridViewHolder create(ViewGroup parent, Fragment fragment, OnItemClickListener listener, List<CoordinateItem> selectItems) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview_cell, parent, false);
        return new ItemSelectionViewHolder(v, fragment, selectItems, listener);
    }
}
