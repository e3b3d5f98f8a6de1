/*
 * Spacer row whose only job is its height: create inflates the spacer layout, and populate sets
 * the row height from the model's size in dp.
 */
package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.recyclerview.model.SpacerItemModel;
import jp.lanmezo.coordisnap.view.ScreenHelper;

/**
 * Viewholder for a vertical spacer.
 */
public class SpacerViewHolder extends RecyclerGridViewHolder {

	public SpacerViewHolder(View currentView) {
		super(currentView);
	}

	public void populate(RecyclerModel model) {
		SpacerItemModel m = (SpacerItemModel) model;
		// Edits the layout params the inflated view already carries and writes them back with
		// setLayoutParams, so the view is laid out again at the new height. sizeInDp is passed
		// through ScreenHelper.dpToPx first.
		ViewGroup.LayoutParams params = itemView.getLayoutParams();
		params.height = ScreenHelper.dpToPx(itemView.getContext(), m.sizeInDp);
		itemView.setLayoutParams(params);

	}

	public static RecyclerGridViewHolder create(ViewGroup parent) {
		View currentView = LayoutInflater.from(
				parent.getContext()).inflate(R.layout.spacer, parent, false);
		return new SpacerViewHolder(currentView);
	}

}
