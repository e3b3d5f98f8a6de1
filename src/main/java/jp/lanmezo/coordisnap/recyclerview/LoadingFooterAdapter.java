/*
 * Adds a loading footer to a header/footer RecyclerView adapter and asks subclasses whether to
 * load more as rows are bound. setLoading(true) installs a listener that inflates list_load_more,
 * and setLoading(false) removes the footer. Each bind passes its position to loadMoreIfNecessary.
 */
package jp.lanmezo.coordisnap.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;

/**
 * Loading Footerが出現するAdapter
 */
public abstract class LoadingFooterAdapter<VH extends RecyclerView.ViewHolder> extends HeaderFooterAdapter<VH> {

	/**
	 * One listener instance, reused each time loading is switched on.
	 */
	private final FooterGenerateListener footerGenerateListener = new FooterGenerateListener() {
		@Override
		public View getView(ViewGroup viewGroup) {
			return LayoutInflater.from(Application.getContext()).inflate(R.layout.list_load_more, viewGroup, false);
		}
	};

	public void setLoading(boolean loading) {
		if (loading) {
			setFooterListener(footerGenerateListener);
		} else {
			removeFooter();
		}
	}

	protected abstract void loadMoreIfNecessary(int position);

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
		// The cast to VH is unchecked; the row is bound first, then the subclass decides whether
		// to load more.
		super.onBindViewHolder((VH) holder, position, payloads);
		loadMoreIfNecessary(position);
	}
}
