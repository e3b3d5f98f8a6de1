/*
 * create inflates the load-more layout and wraps it in this holder. populate ignores its model, so
 * the row always looks as it was inflated, whatever it is bound to.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;

/**
 * Loading row shown alone in the detail list until the coordinate has been fetched.
 */
public class LoadMoreViewHolder extends DetailItemViewHolder {

    public LoadMoreViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
    }

    public static DetailItemViewHolder create(ViewGroup parent, Activity activity) {
        // The third argument, false, means the parent only supplies layout params; the list
        // attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_load_more, parent, false);
        return new LoadMoreViewHolder(itemView, activity);
    }

    @Override
    public void populate(DetailItemModel detailItemModel) {
    }
}
