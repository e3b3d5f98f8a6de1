/*
 * Shows a paged list of BbsThread items with pull-to-refresh, where subclasses supply the adapter,
 * API URL, base parameters, category id and tap handling. The view is built once and kept, and
 * `threads` lives on the fragment, so a recreated view only triggers a first load while the list
 * is empty. fetch adds category_id and the current offset to the request. The offset in each reply
 * becomes the start of the next page, and scrolling near the end fetches that page while the
 * offset is above zero. A per-request serial lets only the newest reply change the list or the
 * loading state.
 */
package jp.lanmezo.coordisnap.fragment.community;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.CommunityResultWithOffset;
import jp.lanmezo.coordisnap.util.GAHelper;

/**
 * コミュニティ関連の一覧を表示するFragment
 */
public abstract class AbstractCommunityListFragment extends BaseFragment {

    private View myView;
    private PullToRefreshListView listView;
    private ArrayAdapter<BbsThread> adapter;
    protected ArrayList<BbsThread> threads = new ArrayList<BbsThread>();
    /**
     * Start of the next page, taken from the last reply; 0 sends no offset parameter and stops
     * scroll-driven paging.
     */
    private int offset;
    private boolean loading = false;
    /**
     * Raised by each new MyAPIClient; a reply whose serial no longer matches is dropped.
     */
    private int requestSerial;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setView(inflater);
        // Cleared so that a request left pending from before the view was rebuilt cannot block the
        // next fetch.
        loading = false;
        if (threads.size() == 0) {
            showProgress(true);
            fetch(true);
        }
        return myView;
    }

    /**
     * Viewは初回のみ生成する
     */
    public void setView(LayoutInflater inflater) {
        if (myView == null) {
            // Later calls reuse this view and its listeners, so the adapter from getAdapter is
            // created only once.
            myView = inflater.inflate(R.layout.pull_refresh_list, null);

            listView = (PullToRefreshListView)myView.findViewById(R.id.main_list);
            listView.getLoadingLayoutProxy().setPullLabel("");
            listView.getLoadingLayoutProxy().setRefreshingLabel("");
            listView.getLoadingLayoutProxy().setReleaseLabel("");

            adapter = getAdapter();

            listView.setAdapter(adapter);
            listView.setOnScrollListener(new MyOnScrollListener());
            listView.setOnItemClickListener(new MyOnItemClickListener());
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    fetch(true);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the guard so that fetching works again after the fragment returns.
        loading = false;
    }

    protected abstract ArrayAdapter<BbsThread> getAdapter();
    protected abstract String getApiUrl();
    /**
     * fetch puts category_id and, past the first page, offset into the object this returns.
     */
    protected abstract RequestParams getParams();
    protected abstract int getCategoryId();
    protected abstract void onOptionTap();
    protected abstract void onTabActive(FragmentActivity activity);
    protected abstract void onItemTap(BbsThread thread);

    /**
     * Runs only one request at a time, except that a refresh replaces a pending request and the
     * older reply is then ignored. The scroll listener calls this on every scroll event near
     * the end of the list, so without the loading guard the same page would be requested many
     * times.
     */
    public void fetch(boolean clearList) {
        if (!loading || clearList) {
            loading = true;
            // A refresh restarts at the first page; a scroll fetch continues from the offset of
            // the last reply.
            offset = clearList ? 0 : offset;

            RequestParams params = getParams();
            params.put("category_id", Integer.toString(getCategoryId()));
            // The first page is requested without an offset parameter.
            if (offset > 0) {
                params.put("offset", Integer.toString(offset));
            }

            new MyAPIClient(clearList).get(
                    getApiUrl(), params, CommunityResultWithOffset.class);
        }
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {

    }

    protected class MyAPIClient extends APITypedClient<CommunityResultWithOffset> {

        private final boolean clearList;
        private final int serial;

        public MyAPIClient(boolean b) {
            this.clearList = b;
            // Example: page request 3 is pending and a refresh creates request 4; reply 3 then
            // returns early, and loading stays true until reply 4 arrives.
            this.serial = ++requestSerial;
        }

        @Override
        public void onSuccess(CommunityResultWithOffset result) {
            if (serial != requestSerial) {
                return;
            }
            if (clearList) {
                // The list is emptied only when the refresh reply arrives, so the old rows stay
                // visible while it is pending.
                threads.clear();
            }
            // A reply with offset 0 ends paging until the next refresh.
            offset = result.offset;

            if(result.BbsThreads != null) {
                threads.addAll(result.BbsThreads);
            }
            // Closes the pull indicator, whichever way the fetch was started.
            listView.onRefreshComplete();
            adapter.notifyDataSetChanged();
            loading = false;
            showProgress(false);
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // A stale failure must not clear the loading flag or the indicator of the newer
            // request.
            if (serial != requestSerial) {
                return;
            }
            listView.onRefreshComplete();
            loading = false;
            showProgress(false);
        }
    }

    /**
     * リストスクロール時のリスナ
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //オフセットがない場合は次のページを読み込まない
            if( offset > 0 && firstVisibleItem + visibleItemCount > totalItemCount - 6) {
                // Fires within six rows of the end: with 20 items, first visible 10 and 5 visible,
                // 15 > 14, so it fetches; the loading guard in fetch drops repeat calls.
                fetch(false);
            }
        }
    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int selectedIndex = position - 1;//ヘッダーの位置を除外するため
            BbsThread setThread = (BbsThread)threads.get(selectedIndex);

            // The analytics label depends only on whether the tapped thread has a thumbnail.
            String label = setThread.thumbnail != null ? "with_image" : "comment_only";
            GAHelper.sendEvent("community_thread_tap", label);

            onItemTap(setThread);
        }
    }
}
