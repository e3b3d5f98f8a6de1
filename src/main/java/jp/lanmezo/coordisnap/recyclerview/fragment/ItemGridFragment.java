/*
 * Grid for item listings that adds one ItemModel per entry of a CoordinateItemWrapper page and
 * builds item view holders. Paging and fetching are left to GridFragment and its subclasses.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.recyclerview.model.ItemModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.recyclerview.viewholder.ItemViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.RecyclerGridViewHolder;

public abstract class ItemGridFragment extends GridFragment<CoordinateItemWrapper> {

    @Override
    protected int getSpanCount() {
        // The column count comes from the grid_num_cols resource, as in the other grids.
        return getActivity().getResources().getInteger(R.integer.grid_num_cols);
    }


    @Nullable
    @Override
    protected RecyclerGridViewHolder createViewHolder(ViewGroup parent, RecyclerModel.ItemViewType type) {

        return (type == RecyclerModel.ItemViewType.Item) ? ItemViewHolder.create(parent, this) : null;
    }


    @Override
    protected void populateData(@NonNull CoordinateItemWrapper result) {

        for (final CoordinateItem item : result.items) {

            dataSet.add(new ItemModel(item));
        }
    }

    @Override
    protected boolean shouldSetData(@NonNull final CoordinateItemWrapper result) {

        // A null or empty item list yields no rows; on a first load or refresh the empty view is
        // shown instead.
        return result.items != null && !result.items.isEmpty();
    }
}
