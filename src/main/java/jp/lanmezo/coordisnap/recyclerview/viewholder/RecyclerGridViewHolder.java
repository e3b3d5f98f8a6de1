/*
 * Common base for the grid holders, so an adapter can call populate with any RecyclerModel; each
 * subclass casts it to the model type it expects.
 */
package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;

/**
 * Abstract class to be extended by all viewholders.
 */
public abstract class RecyclerGridViewHolder extends RecyclerView.ViewHolder {
	public RecyclerGridViewHolder(View itemView) {
		super(itemView);
	}

	public abstract void populate(RecyclerModel model);
}
