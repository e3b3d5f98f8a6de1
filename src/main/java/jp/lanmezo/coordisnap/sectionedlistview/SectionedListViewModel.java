/*
 * Base for one list row: populate fills or replaces the recycled view, and the owning fragment
 * forwards resume, pause and destroy to each row.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.content.Context;
import android.view.View;

public abstract class SectionedListViewModel {
	protected final Context context;

	public SectionedListViewModel(final Context context) {
		this.context = context;
	}

	public abstract View populate(View currentReusableView);

	/**
	 * ViewModel用のライフサイクルメソッド
	 */
	public abstract void onResume();
	public abstract void onDestroy();
	public abstract void onPause();
}
