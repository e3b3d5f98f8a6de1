/*
 * Abstract base for a pull-to-refresh grid of items loaded page by page. Subclasses supply the API
 * URL, the adapter and the tap handling. fetch sends the current offset, and MyAPIClient appends
 * the returned items to the shared items list and stores the server's next offset. The adapter's
 * position listener asks for the next page near the end of the list. canLoad keeps requests from
 * overlapping, and offset 0 stops paging until a refresh resets it.
 */
package jp.lanmezo.coordisnap.fragment.item;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.api.ResponseMetaHandler;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.view.CustomProgressIcon;
import jp.lanmezo.coordisnap.view.ErrorToast;

public abstract class ItemListFragment extends BaseFragment implements ResponseMetaHandler {

    protected ListItemAdapter adapter;
    protected List<CoordinateItem> items;

    protected PullToRefreshGridView gridView;
    private CustomProgressIcon progress;

    private View contentView = null;

    /**
     * Starts at 1 and is replaced by each response; 0 means no further pages, and fetch then does
     * nothing until a refresh resets it to 1.
     */
    protected int offset = 1;
    /**
     * Cleared while a request runs and restored on success or failure.
     */
    private boolean canLoad = true;

    protected abstract void itemTap(CoordinateItem item);
    protected abstract String getApiUrl();
    protected abstract ListItemAdapter getAdapter(List<CoordinateItem> items);

    @Override
    public void preRequest() {
    }

    @Override
    public void onFailure() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ErrorToast.show(activity);
        }
    }

    @Override
    public void onFailure(String message) {
        FragmentActivity activity = getActivity();
        if (activity != null && message != null && message.length() > 0) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResponse() { }

    /**
     * Responses that arrive after the fragment is detached are not handled.
     */
    @Override
    public boolean shouldHandleOnSuccess() {
        return getActivity() != null;
    }


    @Override
    protected View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        items = new ArrayList<CoordinateItem>();
        View view = inflater.inflate(R.layout.item_grid_view, null);

        progress = (CustomProgressIcon)view.findViewById(R.id.custom_progress_icon);

        gridView = (PullToRefreshGridView) view.findViewById(R.id.item_grid_view);
        gridView.getLoadingLayoutProxy().setPullLabel("");              // 「引っ張って更新」
        gridView.getLoadingLayoutProxy().setRefreshingLabel("");        // 「更新中...」
        gridView.getLoadingLayoutProxy().setReleaseLabel("");           // 「離して更新」
        gridView.setScrollingWhileRefreshingEnabled(true);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                fetch(true);
            }
        });

        contentView = view;
        adapter = getAdapter(items);
        adapter.setPositionListener(new ListItemAdapterPositionListener() {
            @Override
            public void loadMoreIfNecessary(int position) {
                    // Fetches more when a row within the last 12 is bound; with 40 items, position
                    // 29 and above trigger it. canLoad absorbs repeated triggers.
                    if (position > items.size() - 12) {
                        fetch(false);
                    }
            }
        });
        gridView.setAdapter(adapter);

        return view;
    }

    @Override
    public void showProgress(boolean show) {
        progress.show(show);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners and adapters are detached on destroy so the views do not keep calling into
        // this fragment.
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
        if (gridView != null) {
            gridView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<GridView>)null);
            gridView.setOnItemClickListener(null);
        }
    }

    private class MyAPIClient extends APITypedClient<CoordinateItemWrapper> {
        private final boolean clearList;

        public MyAPIClient(boolean clearList) {
            super(ItemListFragment.this);
            this.clearList = clearList;
        }

        @Override
        public void onSuccess(CoordinateItemWrapper result) {
            // The list is cleared only when a response arrives, so a failed refresh keeps the old
            // items on screen.
            if (clearList) {
                items.clear();
            }

            if (result != null && result.items != null) {
                offset = result.offset;
                items.addAll(result.items);
            }
            adapter.notifyDataSetChanged();
            gridView.onRefreshComplete();

            showProgress(false);

            canLoad = true;
            // Hook run after each successful load; the default does nothing.
            postFetch();
        }
        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            gridView.onRefreshComplete();
            canLoad = true;
        }
    }

    public void fetch(boolean clearList) {
        if (canLoad) {
            if(clearList) {
                offset = 1;
            }
            // At offset 0 no request is sent and canLoad stays true.
            if (offset !=0) {
                canLoad = false;

                RequestParams params = getParams();
                final MyAPIClient client = new MyAPIClient(clearList);
                client.get(getApiUrl(), params, CoordinateItemWrapper.class);
            }
        }
    }

    /**
     * Default query holds only the offset; subclasses may override it to add parameters.
     */
    protected RequestParams getParams() {
        return new RequestParams("offset", offset);
    }

    protected void postFetch() {
    }

}
