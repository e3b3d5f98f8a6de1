/*
 * Renders a RecommendedItemModel into three fixed frame slots of the feed_card_items layout.
 * create inflates the row and the constructor caches the three FrameLayouts. populate then asks
 * each item to bind itself into its own slot, all with the same label.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.detail.model.RecommendedItemModel;

public class RecommendedItemViewHolder extends DetailItemViewHolder {

    private final FrameLayout item1Layout;
    private final FrameLayout item2Layout;
    private final FrameLayout item3Layout;

    public RecommendedItemViewHolder(View itemsView, Activity activity) {
        super(itemsView, activity);
        item1Layout = (FrameLayout) itemsView.findViewById(R.id.recommend_item_1);
        item2Layout = (FrameLayout) itemsView.findViewById(R.id.recommend_item_2);
        item3Layout = (FrameLayout) itemsView.findViewById(R.id.recommend_item_3);
    }

    public static RecommendedItemViewHolder create(ViewGroup parent, Activity activity) {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView, while the
        // parent still supplies the layout params.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_card_items, parent, false);
        return new RecommendedItemViewHolder(v, activity);
    }

    @Override
    public void populate(DetailItemModel detailItemModel) {
        // A null model clears nothing, so the slots keep whatever they were last bound to.
        if (detailItemModel != null) {
            // This cast throws ClassCastException if a model of another type reaches this holder.
            RecommendedItemModel items = (RecommendedItemModel) detailItemModel;

            items.item1.bindLayout(activity, item1Layout, "COORDINATE_DETAIL_FOOTER");
            items.item2.bindLayout(activity, item2Layout, "COORDINATE_DETAIL_FOOTER");
            items.item3.bindLayout(activity, item3Layout, "COORDINATE_DETAIL_FOOTER");
        }
    }
}
