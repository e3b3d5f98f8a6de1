package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;

/**
 * Viewholder for the full-width "loading more" row of a grid. Binding it is what asks the grid
 * for the next page, so the row itself shows only the progress view.
 */
public class LoadMoreViewHolder extends RecyclerGridViewHolder {

	public LoadMoreViewHolder(View currentView) {
		super(currentView);
	}

	@Override
	public void populate(RecyclerModel model) {
	}

	public static RecyclerGridViewHolder create(ViewGroup parent) {
		View currentView = LayoutInflater.from(
				parent.getContext()).inflate(R.layout.list_load_more, parent, false);
		return new LoadMoreViewHolder(currentView);
	}
}
