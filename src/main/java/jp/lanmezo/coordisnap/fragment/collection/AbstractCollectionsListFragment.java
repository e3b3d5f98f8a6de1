/*
 * Shows a paged, pull-to-refresh list of collections loaded from an API; subclasses supply the
 * query parameters and may change the endpoint path. fetch starts a request through MyAPIClient
 * only when none is running. The reply replaces or extends the shared collections list and stores
 * the server's offset for the next page. Scrolling near the end asks for that next page, and a
 * request counter drops replies from superseded requests. The view and list are built once and
 * kept, so a re-created view shows loaded rows without fetching again. Tapping a row opens the
 * collection's URL in a WebViewFragment.
 */
package jp.lanmezo.coordisnap.fragment.collection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.ApiResultWithOffset;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCollectionsListFragment extends BaseFragment {

    /**
     * The same list backs the adapter, so changes here show after notifyDataSetChanged.
     */
    protected ArrayList<Collection> collections = new ArrayList<>();
    private PullToRefreshListView listView;
    private ArrayAdapter<Collection> adapter;
    private View myView;
    /**
     * Offset for the next page as returned by the server; 0 means start from the first page, and
     * the scroll listener loads more only while it is above 0.
     */
    private int offset;
    /**
     * Blocks overlapping fetches; cleared on success, failure, onStop and each new view creation.
     */
    private boolean loading = false;
    /**
     * Incremented by every MyAPIClient, so only the most recently created client's reply is
     * applied.
     */
    private int requestId;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setView(inflater);

        loading = false;
        // An empty list means nothing has loaded yet; kept rows are shown as they are.
        if (collections.size() == 0) {
            showProgress(true);
            fetch(true);
        }
        return myView;
    }

    /**
     * Builds the list view once; later calls reuse myView and its adapter. The empty labels hide
     * the pull-to-refresh text.
     */
    public void setView(LayoutInflater inflater) {
        if (myView == null) {
            myView = inflater.inflate(R.layout.pull_refresh_list, null);
            listView = (PullToRefreshListView) myView.findViewById(R.id.main_list);
            listView.getLoadingLayoutProxy().setPullLabel("");
            listView.getLoadingLayoutProxy().setRefreshingLabel("");
            listView.getLoadingLayoutProxy().setReleaseLabel("");
            adapter = new MyAdapter();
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
        // Lets a fetch start after returning even if an older request is still outstanding.
        loading = false;
    }

    protected String getApiUrl() {
        return "/collections";
    }

    public void fetch(boolean isPullToRefresh) {
        if (!loading) {
            loading = true;
            // A pull-to-refresh restarts from the first page and sends no offset; otherwise, with
            // offset 20, the request carries offset=20.
            offset = isPullToRefresh ? 0 : offset;
            RequestParams params = getParams();
            if (offset > 0) {
                params.put("offset", Integer.toString(offset));
            }
            // clearList is true for a refresh, so its reply replaces the list instead of
            // appending.
            new MyAPIClient(isPullToRefresh).get(getApiUrl(), params, CollectionResultWithOffset.class);
        }
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
    }

    protected abstract RequestParams getParams();

    public class CollectionResultWithOffset extends ApiResultWithOffset {
        public List<Collection> collections;
    }

    protected class MyAPIClient extends APITypedClient<CollectionResultWithOffset> {
        private final boolean clearList;
        // A reply to a request that a newer fetch replaced, e.g. after onStop, is ignored.
        private final int id = ++requestId;

        public MyAPIClient(boolean clearList) {
            this.clearList = clearList;
        }

        @Override
        public void onSuccess(CollectionResultWithOffset result) {
            if (id != requestId) {
                return;
            }
            if (clearList) {
                collections.clear();
            }

            // The next scroll-triggered fetch sends this value; a reply with offset 0 stops
            // further paging.
            offset = result.offset;
            if (result.collections != null) {
                collections.addAll(result.collections);
            }
            // Ends the pull animation for scroll-triggered loads too, where it is not showing.
            listView.onRefreshComplete();

            adapter.notifyDataSetChanged();

            loading = false;
            showProgress(false);
        }

        @Override
        protected void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            if (id != requestId) {
                return;
            }
            listView.onRefreshComplete();
            loading = false;
            showProgress(false);
        }
    }

    private class MyAdapter extends ArrayAdapter<Collection> {
        public MyAdapter() {
            // Resource id 0 is unused because getView inflates its own row layout.
            super(AbstractCollectionsListFragment.this.getActivity(), 0, collections);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.collection_row, null);
                holder = createHolder(convertView);
            } else {
                // Recycled rows carry the holder set in createHolder, so the views are not looked
                // up again.
                holder = (ViewHolder) convertView.getTag();
            }

            setData(position, holder);
            return convertView;
        }

        private void setData(int position, ViewHolder holder) {
            Collection collection = collections.get(position);
            holder.title.setText(TextUtils.removeNewLine(collection.title));
            holder.name.setText(collection.user.userName);
            holder.favoriteCount.setText(Integer.toString(collection.favoriteCount));
            holder.viewCount.setText(TextUtils.getFormat3SeparatorComma(collection.viewCount));

            ImageLoader.loadImage(getContext(), holder.userThumbnail, collection.user.thumbnail);
            if (StringUtils.isNotEmpty(collection.getThumbnailUrl())) {
                ImageLoader.loadImage(getContext(), holder.image, collection.getThumbnailUrl());
            } else {
                // Recycled rows would otherwise keep the previous collection's image.
                holder.image.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
            }
        }

        private ViewHolder createHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.userThumbnail = (ImageView) convertView.findViewById(R.id.user_thumbnail);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.viewCount = (TextView) convertView.findViewById(R.id.view_count);
            holder.favoriteCount = (TextView) convertView.findViewById(R.id.favorite_count);

            convertView.setTag(holder);

            return holder;
        }

        private class ViewHolder {
            ImageView userThumbnail;
            ImageView image;
            TextView title;
            TextView name;
            TextView viewCount;
            TextView favoriteCount;
        }

    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads more once the visible rows reach within 6 of the end: with 30 rows, first
            // visible 20 and 5 visible, 25 > 24 fires; the loading flag ignores repeats while a
            // request is in flight.
            if (offset > 0 && firstVisibleItem + visibleItemCount > totalItemCount - 6) {
                fetch(false);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position is shifted by one for the pull-to-refresh header row
            Collection collection = collections.get(position - 1);

            // The collection's page loads without a title argument, so the web view titles it from
            // the page.
            getFragmentStack().push(WebViewFragment.newInstance(collection.url));
        }
    }
}
