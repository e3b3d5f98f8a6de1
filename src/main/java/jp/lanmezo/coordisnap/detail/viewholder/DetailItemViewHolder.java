/*
 * Base for detail list rows: keeps the hosting Activity for subclasses, and each subclass must
 * bind its views from a DetailItemModel in populate.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.lanmezo.coordisnap.detail.model.DetailItemModel;

public abstract class DetailItemViewHolder extends RecyclerView.ViewHolder {
    protected final Activity activity;

    public DetailItemViewHolder(View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
    }

    public abstract void populate(DetailItemModel detailItemModel);
}
