package jp.lanmezo.coordisnap.recyclerview.model;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * The "loading more" row at the end of a paged grid. One instance is kept per grid and moved in
 * and out of its data set: it is there only while another page can be fetched.
 */
public class LoadMoreModel extends RecyclerModel {

    private boolean inDataSet;

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.LoadMore;
    }

    /**
     * Appends this row at the end when necessary and not already in the data set. The caller
     * notifies the adapter.
     */
    public void addToDataSetIfNecessary(List<RecyclerModel> dataSet, boolean necessary) {
        if (necessary && !inDataSet) {
            dataSet.add(this);
            inDataSet = true;
        }
    }

    /**
     * Takes this row out of the data set, if there, and tells the adapter which position went.
     */
    public void removeFromDataSet(List<RecyclerModel> dataSet, RecyclerView.Adapter adapter) {
        int position = dataSet.indexOf(this);
        if (position >= 0) {
            dataSet.remove(position);
            adapter.notifyItemRemoved(position);
        }
        inDataSet = false;
    }

    /**
     * Records that the data set was emptied by its owner, so this row is no longer in it.
     */
    public void hasBeenRemovedFromDataSet() {
        inDataSet = false;
    }
}
