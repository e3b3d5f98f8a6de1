/*
 * Binds one recycler grid row that shows two recommended items side by side. create inflates the
 * row layout and builds the holder, whose constructor looks up the two item slots. populate later
 * passes the first two items of a RecommendedItemModel to each item's own bindLayout, along with
 * the fragment's activity and a fixed source tag.
 */
package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.recyclerview.model.RecommendedItemModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;

/**
 * Viewholder for a row of two recommended items.
 */
public class RecommendedItemViewHolder extends RecyclerGridViewHolder {

	private final FrameLayout item1Layout;
	private final FrameLayout item2Layout;
	private final Fragment fragment;

	public RecommendedItemViewHolder(View currentView, Fragment fragment) {
		super(currentView);
		this.fragment = fragment;
		item1Layout = (FrameLayout) currentView.findViewById(R.id.recommend_item_1);
		item2Layout = (FrameLayout) currentView.findViewById(R.id.recommend_item_2);
	}

	public static RecyclerGridViewHolder create(ViewGroup parent, Fragment fragment) {
		View currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_recommended_items, parent, false);
		return new RecommendedItemViewHolder(currentView, fragment);
	}

	public void populate(RecyclerModel model) {
		List<CoordinateItemDetail> items = ((RecommendedItemModel)model).items;
		// With fewer than two items, nothing is bound, so a recycled row keeps whatever its slots
		// already showed. Items past the second are ignored.
		if (items.size() >= 2) {
			items.get(0).bindLayout(fragment.getActivity(), item1Layout, "COORDINATE_LIST");
			items.get(1).bindLayout(fragment.getActivity(), item2Layout, "COORDINATE_LIST");
		}
	}

}
