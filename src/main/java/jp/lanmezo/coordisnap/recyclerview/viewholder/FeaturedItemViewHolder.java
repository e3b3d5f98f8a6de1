/*
 * Shows a featured shop item by handing the whole cell, cast to RelativeLayout, to the item
 * detail's own bindLayoutItem, along with the string FEATURED_ITEM.
 */
package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.recyclerview.model.FeaturedItemModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;

public class FeaturedItemViewHolder extends RecyclerGridViewHolder {
    private final Fragment fragment;
    private RelativeLayout layout;
    private CoordinateItemDetail current;

    public FeaturedItemViewHolder(View currentView, Fragment fragment) {
        super(currentView);
        this.fragment = fragment;
        // The inflated root of shop_item_grid_cell is itself the layout, so that file's root must
        // be a RelativeLayout or this cast fails.
        layout = (RelativeLayout) currentView;
    }

    public static RecyclerGridViewHolder create(ViewGroup parent, Fragment fragment) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_item_grid_cell, parent, false);
        return new FeaturedItemViewHolder(view, fragment);
    }

    @Override
    public void populate(RecyclerModel model) {
        FeaturedItemModel itemModel = (FeaturedItemModel) model;
        // current only records the last bound detail; all of the binding happens inside
        // bindLayoutItem.
        current = itemModel.itemDetail;
        current.bindLayoutItem(fragment.getActivity(), layout, "FEATURED_ITEM");
    }
}
