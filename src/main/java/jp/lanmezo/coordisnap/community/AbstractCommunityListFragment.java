/*
 * Shows a paged, pull-to-refresh list of community threads. The data comes from the subclass's
 * fetchApi, and the rows are drawn by the subclass's adapter. fetch is the only way a load starts.
 * onCreate, swipe-to-refresh and reload call it with clearList true to restart from offset 0, and
 * loadMoreIfNecessary calls it with false to append the next page. Each request takes a serial
 * number, and its reply is applied only if no newer request was started since. The threads list,
 * offset and loading flag are shared between these calls and the callbacks, and tapping a row
 * sends an analytics event and opens the thread detail.
 */
package jp.lanmezo.coordisnap.community;

import android.app.Activity;
import android.content.Intent;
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

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.CommunityResultWithOffset;
import jp.lanmezo.coordisnap.recyclerview.LoadingFooterAdapter;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class AbstractCommunityListFragment extends Fragment {

    /**
     * Backing list of loaded threads. It is cleared only when a refresh reply arrives, so old rows
     * stay on screen while that refresh is pending.
     */
    protected final ArrayList<BbsThread> threads = new ArrayList<>();
    private LoadingFooterAdapter adapter;
    private View myView;
    private LoadingProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private int offset;
    private boolean loading = false;
    /**
     * Incremented for each request. Callbacks compare the value they captured against it and drop
     * replies from requests that were superseded.
     */
    private int requestSerial;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps threads, offset and adapter across configuration changes, so
        // the first fetch in onCreate runs once and setView rebuilds only the views.
        setRetainInstance(true);

        adapter = getAdapter();

        fetch(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setView(inflater);
        return myView;
    }

    public void setView(LayoutInflater inflater) {
        myView = inflater.inflate(R.layout.recycler_view_list, null);
        progressBar = (LoadingProgressBar) myView.findViewById(R.id.progressBar);

        RecyclerView recyclerView = (RecyclerView) myView.findViewById(R.id.main_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), new LinearLayoutManager(getActivity()).getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        refreshLayout = (SwipeRefreshLayout) myView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetch(true);
                // The swipe spinner is stopped at once, because the request's completion is not
                // tied to it.
                refreshLayout.setRefreshing(false);
            }
        });

        // With a retained instance the adapter may already hold rows when the view is rebuilt, so
        // the list is shown at once instead of behind the progress bar.
        if(adapter.getItemCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is left as is; the fetch callback clears it on success or failure.
    }

    protected abstract void onOptionTap();

    public void fetch(final boolean clearList) {
        if(clearList) {
            // A refresh hides the loading footer until its reply arrives.
            adapter.setLoading(false);
        }

        // A refresh is not skipped: it replaces a pending request, whose reply is then ignored.
        if (loading && !clearList) {
            return;
        }
        loading = true;
        final int serial = ++requestSerial;

        // A refresh starts from the first page, while a page load uses the offset stored by the
        // last successful reply.
        if (!clearList) {
            offset = offset;
        } else {
            offset = 0;
        }

        fetchApi(offset, new ApiCallback<CommunityResultWithOffset>() {
            @Override
            public void success(CommunityResultWithOffset result, Response response) {
                if (serial != requestSerial) {
                    return;
                }
                // Old rows are dropped only here, once the replacement page is in hand, and the
                // footer that fetch hid is turned back on.
                if (clearList) {
                    threads.clear();
                    adapter.setLoading(true);
                }

                progressBar.finish(new LoadingProgressBar.AnimationFinishListener() {
                    @Override
                    public void onFinish() {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                });

                // The server returns the next offset. A value of 0 means there are no more pages,
                // so the footer is hidden and loadMoreIfNecessary stops asking.
                offset = result.offset;
                if (offset == 0) {
                    adapter.setLoading(false);
                }

                if (result.BbsThreads != null) {
                    threads.addAll(result.BbsThreads);
                }
                adapter.notifyDataSetChanged();

                loading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                if (serial != requestSerial) {
                    return;
                }
                progressBar.finish(new LoadingProgressBar.AnimationFinishListener() {
                    @Override
                    public void onFinish() {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                });
                loading = false;
            }
        });
    }

    abstract protected void fetchApi(int offset, ApiCallback<CommunityResultWithOffset> callback);

    abstract protected LoadingFooterAdapter getAdapter();

    /**
     * Asks for the next page when the bound position is within the last five rows. For example,
     * with 20 threads lastNumPosition is 19, so positions 15 to 19 call fetch(false), and the
     * loading flag stops repeated calls from stacking requests.
     */
    protected void loadMoreIfNecessary(int position) {
        int lastNumPosition = threads.size() - 1;
        if (offset > 0 && position > lastNumPosition - 5) {
            fetch(false);
        }
    }

    protected void onItemClick(int position) {
        BbsThread setThread = threads.get(position);
        GAHelper.sendEvent("community_thread_tap",
                ((setThread.thumbnail != null) ? "with_image" : "comment_only"));
        onItemTap(setThread);
    }

    public void onItemTap(BbsThread thread) {
        CommunityDetailActivity.startActivity(this, thread);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the list when a result with request code 1200 comes back OK with the from_delete
        // extra set to true.
        if (resultCode == Activity.RESULT_OK && requestCode == 1200) {
            final boolean removed = data.getBooleanExtra("from_delete", false);
            if (removed) {
                reload();
            }
        }
    }

    public void reload() {
        // Hides the list and restarts the progress animation so the load looks fresh. The success
        // or failure callback shows the list again when the animation ends.
        refreshLayout.setVisibility(View.GONE);
        progressBar.resetAnimation();
        fetch(true);
    }
}
