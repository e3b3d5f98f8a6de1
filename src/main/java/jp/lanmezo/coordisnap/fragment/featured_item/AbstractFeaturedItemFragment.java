/*
 * Provides a pull-to-refresh, endlessly paging list of items fetched from /items/for-sale, with
 * subclasses adding only the request parameters. Creating the view shows a progress icon and
 * fetches the first page. Each response stores the server's next offset and appends the items to
 * the adapter two per row. Scrolling near the end fetches again while an offset remains, and
 * pulling to refresh resets the offset and replaces the rows when the response arrives. The
 * isFetching flag is shared by fetch, both loadMoreIfNecessary methods and the API callbacks, so
 * only one paging request runs at a time.
 */
package jp.lanmezo.coordisnap.fragment.featured_item;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.ItemsListResultWithOffset;
import jp.lanmezo.coordisnap.sectionedlistview.LoadMore;
import jp.lanmezo.coordisnap.sectionedlistview.SectionedListViewModel;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.CustomProgressIcon;

public abstract class AbstractFeaturedItemFragment extends BaseFragment implements LoadMore {
    private final MyAdapter adapter = new MyAdapter();

    private PullToRefreshListView sectionedListView;
    /**
     * Next page position from the last response. Zero means the first page is requested, and it
     * also stops any further load-more fetches.
     */
    private int offset;
    private boolean isFetching;
    private CustomProgressIcon progress;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sectioned_list_view, container, false);

        setupSectionedListView(view);

        progress = (CustomProgressIcon) view.findViewById(R.id.custom_progress_icon);
        progress.show();

        fetch(false);
        return view;
    }

    protected void setupSectionedListView(View view) {
        sectionedListView = (PullToRefreshListView) view.findViewById(R.id.list);

        // Empty labels leave the pull-to-refresh header without text.
        sectionedListView.getLoadingLayoutProxy().setPullLabel("");
        sectionedListView.getLoadingLayoutProxy().setRefreshingLabel("");
        sectionedListView.getLoadingLayoutProxy().setReleaseLabel("");
        sectionedListView.setScrollingWhileRefreshingEnabled(true);

        sectionedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
        });
        sectionedListView.setAdapter(adapter);
    }

    /**
     * Old rows stay visible until the response arrives, because clearing happens in onComplete.
     */
    private void refresh() {
        offset = 0;
        fetch(true);
    }

    /**
     * Marks a fetch in progress before the request. Only a positive offset is sent, so offset 0
     * asks for the first page.
     */
    private void fetch(boolean clearList) {
        isFetching = true;

        // Subclasses return a new RequestParams each time, because the offset is added to the
        // returned object.
        RequestParams params = this.getRequestParams();
        if (offset > 0) {
            params.put("offset", String.valueOf(offset));
        }

        new MyAPIClient(clearList).get("/items/for-sale", params, ItemsListResultWithOffset.class);
    }

    @Override
    public void loadMoreIfNecessary() {
        // Skips the fetch while a request is running or when offset is 0, which is the case before
        // the first response and after the server returns 0.
        if (!isFetching && offset > 0) {
            fetch(false);
        }
    }

    public void showMessage(String message) {
        if (message != null && message.length() > 0) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
        // Empties the rows without notifying the adapter.
        adapter.dataSet.clear();
    }

    /**
     * Must not return null; SaleFeaturedItemFragment adds sale_items_only=1 and
     * NewFeaturedItemFragment adds nothing.
     */
    @NonNull
    protected abstract RequestParams getRequestParams();

    /**
     * Holds one PairedItemsViewModel per row and lets each model build or reuse its own view. Rows
     * are not enabled, so taps are handled inside the row views.
     */
    private class MyAdapter extends BaseAdapter implements LoadMore {
        private final List<SectionedListViewModel> dataSet = new ArrayList<SectionedListViewModel>();

        @Override
        public int getCount() {
            return dataSet.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSet.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Starts paging when one of the last three rows is drawn. With 10 rows, positions 7, 8
            // and 9 trigger it.
            if (position > dataSet.size() - 4) {
                loadMoreIfNecessary();
            }
            return dataSet.get(position).populate(convertView);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public void loadMoreIfNecessary() {
            if (!AbstractFeaturedItemFragment.this.isFetching && AbstractFeaturedItemFragment.this.offset > 0) {
                AbstractFeaturedItemFragment.this.fetch(false);
            }
        }
    }

    /**
     * Handles one request. clearList is true only for pull to refresh, so the old rows are dropped
     * just before the new ones are added.
     */
    private class MyAPIClient extends APITypedClient<ItemsListResultWithOffset> {
        private final boolean clearList;

        public MyAPIClient(boolean clearList) {
            this.clearList = clearList;
        }

        @Override
        public void onSuccess(ItemsListResultWithOffset result) {
            // onComplete runs first: it may clear the rows before this page is appended, and it
            // resets isFetching.
            onComplete();
            if (null != result) {
                offset = result.offset;
                int itemsCound = result.items.size();
                // Groups items in pairs. For example, 5 items become rows (0,1), (2,3) and
                // (4,null), and a null second cell is hidden by the view model.
                for (int i = 0; i < itemsCound; i += 2) {
                    int secondIndex = i + 1;
                    CoordinateItemDetail first = result.items.get(i);
                    CoordinateItemDetail second = secondIndex < itemsCound ? result.items.get(secondIndex) : null;
                    PairedItemsViewModel pair = new PairedItemsViewModel(AbstractFeaturedItemFragment.this, first, second);
                    adapter.dataSet.add(pair);
                }
                adapter.notifyDataSetChanged();
                showMessage(result.message);
            }
        }

        private void onComplete() {
            if (clearList) {
                adapter.dataSet.clear();
                adapter.notifyDataSetChanged();
            }
            // Also runs on failure, so a failed refresh still clears the list, hides the progress
            // icon and ends the pull-to-refresh animation.
            isFetching = false;
            progress.hide();
            sectionedListView.onRefreshComplete();
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            onComplete();
            GLog.e("", "", error);
        }

    }
}
