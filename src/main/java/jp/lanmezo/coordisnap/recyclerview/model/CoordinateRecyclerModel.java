/*
 * Carries one Coordinate and the FragmentActivity it is shown in as a list row; its view type is
 * always Coordinate, which the enum marks as not full-span.
 */
package jp.lanmezo.coordisnap.recyclerview.model;

import android.support.v4.app.FragmentActivity;

import jp.lanmezo.coordisnap.model.data.Coordinate;

public class CoordinateRecyclerModel extends RecyclerModel {
    public final Coordinate coordinate;
    public final FragmentActivity activity;

    public CoordinateRecyclerModel(FragmentActivity activity, Coordinate coordinate) {
        this.activity = activity;
        this.coordinate = coordinate;
    }

    @Override
    public ItemViewType getItemViewType() {
        return ItemViewType.Coordinate;
    }
}
