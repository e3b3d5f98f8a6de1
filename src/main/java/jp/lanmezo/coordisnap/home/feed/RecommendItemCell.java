/*
 * Feed card that shows exactly three recommended items or nothing at all. setData hands each of
 * the first three CoordinateItemDetail objects its own item container to bind itself into, each
 * tagged with "HOME". When fewer than three items are present, it hides the whole item row.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.Recommend;

public class RecommendItemCell extends RecyclerView.ViewHolder {
    private final LinearLayout itemsLayout;
    private final ViewGroup item1;
    private final ViewGroup item2;
    private final ViewGroup item3;

    public RecommendItemCell(View rootView) {
        super(rootView);
        itemsLayout = (LinearLayout) rootView.findViewById(R.id.recommend_items);
        item1 = (ViewGroup) rootView.findViewById(R.id.recommend_item_1);
        item2 = (ViewGroup) rootView.findViewById(R.id.recommend_item_2);
        item3 = (ViewGroup) rootView.findViewById(R.id.recommend_item_3);
    }

    public static RecommendItemCell getViewHolder(Fragment fragment, ViewGroup parent) {
        View view = LayoutInflater.from(fragment.getActivity())
                .inflate(R.layout.feed_card_items, parent, false);
        return new RecommendItemCell(view);
    }

    public void setData(Fragment fragment, Recommend recommend) {
        // A null recommend leaves the holder's previous visibility and content untouched.
        if (recommend == null)
            return;

        List<CoordinateItemDetail> coordinateItemDetailList = recommend.items;

        // A null list, or one with fewer than three items, hides the whole row rather than showing
        // a partial one; items after the third are ignored.
        if (coordinateItemDetailList != null && coordinateItemDetailList.size() >= 3) {
            itemsLayout.setVisibility(View.VISIBLE);
            // Each detail fills its own container; the list order decides the slot, so items 0, 1
            // and 2 go to item1, item2 and item3.
            coordinateItemDetailList.get(0).bindLayout(fragment.getActivity(), item1, "HOME");
            coordinateItemDetailList.get(1).bindLayout(fragment.getActivity(), item2, "HOME");
            coordinateItemDetailList.get(2).bindLayout(fragment.getActivity(), item3, "HOME");
        } else {
            itemsLayout.setVisibility(View.GONE);
        }
    }
}
