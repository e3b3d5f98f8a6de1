/*
 * Shows users in a ListView with a loading footer and pulls further pages as the user nears the
 * bottom. Subclasses supply the list view and the fetch; MyAPIClient appends each response to
 * userlist, stores the next offset and refreshes the adapter. mBusy, offset and offsetReach are
 * shared by the scroll listener, fetch and the client callbacks. A request starts only while mBusy
 * is true, and scroll paging stops once offsetReach is set.
 */
package jp.lanmezo.coordisnap.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.UserAndCoordinatesWithOffset;
import jp.lanmezo.coordisnap.model.data.UserViewCountAndCoordinates;
import jp.lanmezo.coordisnap.util.GLog;

public abstract class AbstractUsersListFragment extends BaseFragment {

	private ListView listView;

	private ArrayAdapter<UserViewCountAndCoordinates> adapter;

	/**
	 * Set when a response leaves offset at 0; blocks scroll paging until a clearing load resets
	 * it.
	 */
	private boolean offsetReach;

	private View footerView;

	/**
	 * Offset for the next page, taken from the last successful response; it is 0 before any data,
	 * and a response offset of 0 ends paging.
	 */
	protected int offset;
	protected ArrayList<UserViewCountAndCoordinates> userlist = new ArrayList<UserViewCountAndCoordinates>();

	/**
	 * True when no request is outstanding, so a new fetch may start; fetch clears it and either
	 * client callback sets it again.
	 */
	protected boolean mBusy = true;

	protected ArrayAdapter<UserViewCountAndCoordinates> getAdapter() {
		return new UsersListAdapter(getActivity(), userlist);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		listView = getListView(inflater);
		adapter = getAdapter();

		// The footer is attached before setAdapter, as older ListView versions require, then
		// removed at once so it stays hidden until a later page load.
		listView.addFooterView(getFooter());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new MyOnScrollListener());
		listView.setOnItemClickListener(new MyOnItemClickListener());

		invisibleFooter();

		return listView;
	}

	@Override
	protected void removeListenersAndAdapters(View contentView) {
		ListenerRemover.removeOnClickListenersAndAdapters(contentView);

		if (listView != null && getFooter() != null) {
			ListenerRemover.removeOnClickListenersAndAdapters(listView, null,
					getFooter());
			listView.setOnScrollListener(null);
			listView.setOnItemClickListener(null);
		}
	}
	
	
	private View getFooter() {
		if (footerView == null) {
			footerView = View.inflate(getActivity(), R.layout.loading_footer,
					null);
		}

		return footerView;
	}

	protected void visibleFooter() {

		// Only later pages show the footer; the first load, with offset 0, adds none.
		if (offset > 0) {
			listView.addFooterView(getFooter());
		}
	}

	private void invisibleFooter() {

		listView.removeFooterView(getFooter());
	}

	private class MyOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Loads the next page once the visible rows come within six of the end: with 20 rows,
			// fetch runs when firstVisibleItem + visibleItemCount exceeds 14.
			if (mBusy && !offsetReach && offset > 0
					&& firstVisibleItem + visibleItemCount > totalItemCount - 6) {

				fetch(false);
			}
		}
	}

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// A position equal to the list size is the footer row, which has no user.
			if (position == userlist.size()) {
				return;
			}

			UserViewCountAndCoordinates userInfoWithCoordi = userlist
					.get(position);

			if (userInfoWithCoordi.user == null) {
				GLog.e("Empty User", "Empty User",
						new IllegalStateException("User instance is null."));
				return;
			}

			getFragmentStack().push(
					ProfileSlidingTabFragment.newInstance(userInfoWithCoordi));
		}

	}

	public class MyAPIClient extends APITypedClient<UserAndCoordinatesWithOffset> {

		private final boolean clearList;

		public MyAPIClient(boolean clearList) {
			super(AbstractUsersListFragment.this);
			this.clearList = clearList;
		}

		@Override
		public void onSuccess(UserAndCoordinatesWithOffset result) {
			// The list is cleared only when the response arrives, so the old rows stay visible
			// during a refresh.
			if (clearList) {
				userlist.clear();
				offsetReach = false;
			}
			if (result != null && result.users != null) {
				userlist.addAll(result.users);
				offset = result.offset;
			}

			adapter.notifyDataSetChanged();
			listView.invalidateViews();

			mBusy = true;

			invisibleFooter();

			showProgress = false;

			// An offset of 0 from the server, or no result on the first page, ends paging until
			// the list is cleared.
			if (offset == 0) {
				offsetReach = true;
			}

			if (userlist.isEmpty()) {
				OnEmpty();
			} else {
				OnExist();
			}
		}

		@Override
		protected void onFailure(Throwable error, String content) {
			// Re-enables fetch and scroll paging so a later attempt can run.
			mBusy = true;

			invisibleFooter();
		}
	}

	protected abstract void fetch(boolean clearList);

	protected abstract void OnEmpty();

	protected abstract void OnExist();

	protected abstract ListView getListView(LayoutInflater inflater);
}
