/*
 * Base fragment for a pull-to-refresh list of coordinate rows, fetched page by page from a URL
 * that a subclass supplies. Creating the content view starts the first fetch. Each response
 * updates the offset and hands its coordinates, ad and collection to an adapter that is built on
 * first use. The adapter calls back through loadMoreIfNecessary as the user nears the end, while a
 * pull or clearAndRefresh resets the offset and replaces the rows. isFetching holds off further
 * load-more requests while one is running, and lifecycle events are passed on to every row model.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.CustomProgressIcon;

public abstract class SectionedListViewFragment extends BaseFragment implements LoadMore {
	private PullToRefreshListView sectionedListView;
	private CustomProgressIcon progress;
	private SectionedListViewAdapter adapter;
	private boolean isFetching;
	/**
	 * Paging cursor taken from each response. A value of 0 sends no offset parameter and also
	 * stops load-more, so it marks that no further page is requested.
	 */
	private int offset;

	protected abstract String getUrl();

	protected abstract View getEmptyView();

	@Override
	protected View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.sectioned_list_view, container, false);

		setupSectionedListView(contentView);

		progress = (CustomProgressIcon) contentView.findViewById(R.id.custom_progress_icon);
		progress.show();

		// Starts the first page request as soon as the view exists; the progress icon is hidden
		// again when the request completes.
		fetch(false);

		return contentView;
	}

	@Override
	protected void removeListenersAndAdapters(final View contentView) {

	}

	protected void setupSectionedListView(final View contentView) {
		sectionedListView = (PullToRefreshListView) contentView.findViewById(R.id.list);

		// Empty labels leave the pull indicator without text.
		sectionedListView.getLoadingLayoutProxy().setPullLabel("");
		sectionedListView.getLoadingLayoutProxy().setRefreshingLabel("");
		sectionedListView.getLoadingLayoutProxy().setReleaseLabel("");
		sectionedListView.setScrollingWhileRefreshingEnabled(true);
		sectionedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				refresh();
			}
		});

		final View emptyView = getEmptyView();
		if (emptyView != null) {
			sectionedListView.setEmptyView(emptyView);
		}

		// The adapter outlives the view, so a recreated content view gets the existing rows back.
		// On first creation the adapter is null and is attached when the first rows arrive.
		if (adapter != null) {
			sectionedListView.setAdapter(adapter);
		}
	}

	/**
	 * Refreshの場合はoffsetをリセット
	 */
	private void refresh() {
		// Offset 0 makes makeParams send no offset, so the first page is requested again, and
		// clearList true replaces the rows.
		this.offset = 0;
		fetch(true);
	}

	public void clearAndRefresh() {
		//表示していたものをクリア
		if (adapter != null) {
			// Rows are cleared and the progress icon shown only when an adapter exists; the
			// refresh below runs either way.
			adapter.clearDataLists();
			adapter.notifyDataSetChanged();
			progress.show();
		}

		//更新
		refresh();
	}

	private void fetch(final boolean clearList) {
		// Set before the request so that repeated load-more calls from getView do not start a
		// second one; onComplete clears it on success or failure.
		isFetching = true;

		final RequestParams requestParams = makeParams();
		new MyAPIClient(clearList).get(getUrl(), requestParams, CoordinateResultWithOffset.class);
	}

	private class MyAPIClient extends APITypedClient<CoordinateResultWithOffset> {
		private final boolean clearList;

		public MyAPIClient(final boolean clearList) {
			this.clearList = clearList;
		}

		@Override
		public void onSuccess(final CoordinateResultWithOffset model) {
			// Runs first so the progress icon and pull indicator stop even when the model is null.
			onComplete();

			if (model != null) {
				// Taken even when the page is empty, so the server's offset decides whether
				// load-more continues.
				offset = model.offset;

				// An empty page skips setData; a refresh that returns nothing clears the previous rows.
				if (model.coordinates != null && !model.coordinates.isEmpty()) {
					prepareAdapter(model.coordinates, clearList, model.ad, model.collection);
				} else if (clearList && adapter != null) {
					adapter.clearDataLists();
					adapter.notifyDataSetChanged();
				}

				showMessage(model.message);
			}
		}

		private void onComplete() {
			isFetching = false;
			progress.hide();
			sectionedListView.onRefreshComplete();
		}

		@Override
		protected void onFailure(final Throwable error, final String content) {
			onComplete();

			// The offset is left unchanged, so a later scroll near the end retries the same page.
			GLog.e("", "", error);
		}
	}

	protected RequestParams makeParams() {
		// With offset 25 the request carries offset=25; with 0 no parameter is sent.
		if (offset > 0) {
			return new RequestParams("offset", offset);
		} else {
			return new RequestParams();
		}
	}

	private void prepareAdapter(final List<Coordinate> coordinates, final boolean clearList, final AdDetail ad, final Collection collection) {
		// Responses that arrive after the fragment detaches are dropped.
		if (getActivity() != null) {
			if (adapter == null) {
				// Built on the first non-empty page, with the fragment serving as both the owner
				// and the LoadMore callback.
				adapter = new SectionedListViewAdapter(this, this, shouldShowUserInfoForCoordinateCell());
				sectionedListView.setAdapter(adapter);
			}

			//adapterに対しデータを渡す
			adapter.setData(coordinates, clearList, ad, collection);
		}
	}

	@Override
	public void loadMoreIfNecessary() {
		// No request starts while one is running, and none once the offset is 0, which is also its
		// value before the first response.
		if (!isFetching && offset > 0) {
			fetch(false);
		}
	}

	public void showMessage(final String message) {
		// Null or empty server messages show no toast.
		if (message != null && message.length() > 0) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Read once when the adapter is built; subclasses override it to hide user info in coordinate
	 * cells.
	 */
	protected boolean shouldShowUserInfoForCoordinateCell() {
		return true;
	}


	/**
	 * 以下ライフサイクルメソッド
	 */
	@Override
	public void onResume() {
		super.onResume();

		//各ViewModelにonResumeを伝える
		if (adapter != null && adapter.dataSet != null) {
			// Forwards the event to each current row model, and onPause and onDestroy below do the
			// same.
			for (final SectionedListViewModel listViewModel : adapter.dataSet) {
				listViewModel.onResume();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		//各ViewModelにonPauseを伝える
		if (adapter != null && adapter.dataSet != null) {
			for (final SectionedListViewModel listViewModel : adapter.dataSet) {
				listViewModel.onPause();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//各ViewModelにonDestroyを伝える
		if (adapter != null && adapter.dataSet != null) {
			for (final SectionedListViewModel listViewModel : adapter.dataSet) {
				listViewModel.onDestroy();
			}
		}
	}
}
