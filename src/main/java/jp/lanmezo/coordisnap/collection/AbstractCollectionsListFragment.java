/*
 * Shows a pageable list of collections in a swipe-to-refresh RecyclerView and leaves the actual
 * request to subclasses through fetchApi. fetch uses the loading flag to block overlapping
 * requests and tags each request with an id, so only the newest callback applies. On success it
 * appends results to the shared collections list that MyAdapter reads. Binding a row near the end
 * calls fetch(false) to load the next page from the stored offset, and a swipe calls fetch(true)
 * to start again at offset 0. The fragment is retained, so its data outlives the views built in
 * setView and released in onDestroyView.
 */
package jp.lanmezo.coordisnap.collection;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.model.data.CollectionResultWithOffset;
import jp.lanmezo.coordisnap.recyclerview.LoadingFooterAdapter;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class AbstractCollectionsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Inflated root view; it is null whenever no view exists, and setView checks that before
     * building one.
     */
    private View myView;
    private SwipeRefreshLayout refreshLayout;
    private MyAdapter adapter;

    private LoadingProgressBar progressBar;
    /**
     * Shared between fetch, which fills it, and MyAdapter, which counts and binds rows from it;
     * subclasses can read it too.
     */
    protected final ArrayList<Collection> collections = new ArrayList<>();
    /**
     * Offset for the next page, as returned by the last successful response; a value of 0 or below
     * means there are no more pages, so paging stops.
     */
    private int offset;
    /**
     * True while a request is outstanding; fetch does nothing while it is set, so scrolls and
     * swipes cannot stack requests.
     */
    private boolean loading = false;
    /**
     * Incremented by each fetch; a callback whose captured id no longer matches this value is
     * ignored.
     */
    private int requestId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps collections and offset across configuration changes, so
        // onCreate and its first fetch do not repeat.
        setRetainInstance(true);
        // The adapter is created once with the fragment, so it survives view rebuilds and is
        // reattached in setView.
        adapter = new MyAdapter();
        fetch(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setView(inflater);

        return myView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view holds the activity's context, so it is rebuilt for each new activity.
        ((RecyclerView) myView.findViewById(R.id.main_list)).setAdapter(null);
        // Nulling these lets setView build a fresh view next time and makes pending fetch
        // callbacks skip their view updates.
        myView = null;
        progressBar = null;
        refreshLayout = null;
    }

    @Override
    public void onRefresh() {
        fetch(true);
    }

    public void setView(LayoutInflater inflater) {
        // The view is built once per onCreateView and released in onDestroyView.
        if (myView == null) {
            myView = inflater.inflate(R.layout.recycler_view_list, null);

            final RecyclerView recyclerView = (RecyclerView) myView.findViewById(R.id.main_list);

            progressBar = (LoadingProgressBar) myView.findViewById(R.id.progressBar);
            recyclerView.setAdapter(adapter);

            // A new LinearLayoutManager defaults to vertical, so the dividers fall between
            // vertical rows.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    recyclerView.getContext(),
                    new LinearLayoutManager(getActivity()).getOrientation());
            recyclerView.addItemDecoration(dividerItemDecoration);

            // If the inflated list already has a LinearLayoutManager, its first fully visible
            // position is kept when it is replaced; otherwise the list starts at position 0.
            int scrollPosition = 0;
            if (recyclerView.getLayoutManager() != null) {
                scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.scrollToPosition(scrollPosition);


            refreshLayout = (SwipeRefreshLayout) myView.findViewById(R.id.refreshLayout);
            refreshLayout.setColorSchemeResources(R.color.accent);
            refreshLayout.setOnRefreshListener(this);

            // The first fetch starts in onCreate and can finish before this view exists, and a
            // view rebuilt after onDestroyView comes after it. Its callback then skips the
            // progress bar, so the list is shown here instead, even when it is empty.
            if (adapter.getItemCount() > 0 || !loading) {
                refreshLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }


        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A request still in flight at stop would otherwise block every later fetch. Its callback
        // still applies its results unless a newer fetch has started.
        loading = false;
    }

    /**
     * With clearList true it restarts from offset 0 and replaces the list once the response
     * arrives; with false it requests the page at the stored offset and appends it. Calls made
     * while a request is outstanding are dropped, not queued.
     */
    public void fetch(final boolean clearList) {
        if (!loading) {
            loading = true;
            // The callback captures this id; for example, if request 3 is still pending when
            // request 4 starts after onStop, only request 4's results are applied.
            final int id = ++requestId;
            offset = clearList ? 0 : offset;

            fetchApi(offset, new ApiCallback<CollectionResultWithOffset>() {

                @Override
                public void success(CollectionResultWithOffset result, Response response) {
                    if (id != requestId) {
                        return;
                    }
                    // Null once the view is destroyed; the list becomes visible only after the
                    // progress bar's finish animation ends.
                    if (progressBar != null) {
                        progressBar.finish(new LoadingProgressBar.AnimationFinishListener() {
                            @Override
                            public void onFinish() {
                                if (refreshLayout != null) {
                                    refreshLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    // The old rows stay on screen until new data arrives and are then replaced;
                    // the footer is switched back on because an earlier last page may have turned
                    // it off.
                    if (clearList) {
                        collections.clear();
                        adapter.setLoading(true);
                    }
                    offset = result.offset;
                    if (result.collections != null) {
                        collections.addAll(result.collections);
                    }
                    // An offset of 0 in the response marks the last page, so the loading footer is
                    // hidden.
                    if (offset == 0) {
                        adapter.setLoading(false);
                    }
                    adapter.notifyDataSetChanged();
                    loading = false;
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (id != requestId) {
                        return;
                    }
                    // On failure the list and offset stay unchanged, so a later swipe or a bind
                    // near the end retries the same page.
                    loading = false;
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Subclasses start the request for the given offset and hand it this callback, which expects a
     * CollectionResultWithOffset on success.
     */
    protected abstract void fetchApi(int offset, ApiCallback callback);

    //region Custom Adapter
    private class MyAdapter extends LoadingFooterAdapter<MyAdapter.ViewHolder> {

        /**
         * Rows are bound from the shared collections list, and each bind also drives paging.
         */
        @Override
        protected MyAdapter.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new MyAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_row, null));
        }

        @Override
        protected void onBindItemViewHolder(MyAdapter.ViewHolder holder, int position) {
            final Collection collection = collections.get(position);
            holder.title.setText(TextUtils.removeNewLine(collection.title));
            holder.name.setText(collection.user.userName);
            // The format %,3d groups thousands and pads to at least three characters; for example,
            // 1234 shows as 1,234 and 5 shows as two spaces followed by 5.
            holder.favoriteCount.setText(String.format("%,3d", collection.favoriteCount));
            ImageLoader.loadImage(getContext(), holder.userThumbnail, collection.user.thumbnail);
            holder.viewCount.setText(String.format("%,3d", collection.viewCount));
            // Collections without a thumbnail URL get the nophoto drawable, and setting it here
            // also replaces any image left over from a recycled row.
            if (StringUtils.isNotEmpty(collection.getThumbnailUrl())) {
                ImageLoader.loadImage(getContext(), holder.image, collection.getThumbnailUrl());
            } else {
                holder.image.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens the collection's url in WebViewActivity with the
                    // collection title.
                    WebViewActivity.startActivity(getActivity(), collection.url, collection.title, true);
                }
            });

            loadMoreIfNecessary(position);
        }

        /**
         * 追加読み込みをする必要があるかチェック
         *
         * @param currentItemPosition 表示中アイテムポジション
         */
        @Override
        protected void loadMoreIfNecessary(int currentItemPosition) {
            // 次の読み込み中・追加データ無し の場合は以降の処理は除外
            if (loading || offset <= 0) {
                return;
            }

            // リスト の末尾から数えて6番目以内に到達したらさらに読み込み
            if (currentItemPosition > collections.size() - 6) {
                fetch(false);
            }
        }

        @Override
        protected int getAdapterItemCount() {
            // Read straight from the shared list, so the count follows each fetch once
            // notifyDataSetChanged runs.
            return collections.size();
        }

        /**
         * Holds the row's views, looked up once when the row is inflated, so binding does not
         * repeat findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final RoundedImageView userThumbnail;
            public final ImageView image;
            public final TextView title;
            public final TextView name;
            public final TextView viewCount;
            public final TextView favoriteCount;

            public ViewHolder(View itemView) {
                super(itemView);
                userThumbnail = (RoundedImageView) itemView.findViewById(R.id.user_thumbnail);
                image = (ImageView) itemView.findViewById(R.id.image);
                title = (TextView) itemView.findViewById(R.id.title);
                name = (TextView) itemView.findViewById(R.id.user_name);
                viewCount = (TextView) itemView.findViewById(R.id.view_count);
                favoriteCount = (TextView) itemView.findViewById(R.id.favorite_count);
            }
        }
    }

    //endregion
}
