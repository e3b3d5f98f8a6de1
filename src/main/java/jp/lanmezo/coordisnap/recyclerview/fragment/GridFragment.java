/*
 * Generic paged grid: it keeps a retained list of RecyclerModel rows, fetches API pages through
 * subclass hooks and appends each page as it arrives. fetch marks a request in flight and calls
 * fetchAPI. The subclass hands the response to apiOnSuccess or apiOnFailure; both run
 * onApiComplete, and success then leads to setData with populateData or to the empty view. Binding
 * the load-more row asks for the next page while the offset stays positive. MyAdapter maps each
 * model's ItemViewType to a view holder and a column width, and Spacer adds gaps between items.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.ApiResultWithOffset;
import jp.lanmezo.coordisnap.recyclerview.HeaderFooterAdapter;
import jp.lanmezo.coordisnap.recyclerview.model.LoadMoreModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.recyclerview.model.SpacerItemModel;
import jp.lanmezo.coordisnap.recyclerview.viewholder.AdViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.LoadMoreViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.RecommendedItemViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.RecyclerGridViewHolder;
import jp.lanmezo.coordisnap.recyclerview.viewholder.SpacerViewHolder;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;
import jp.lanmezo.coordisnap.view.ScreenHelper;

public abstract class GridFragment<T extends ApiResultWithOffset> extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    protected MyAdapter adapter;

    /**
     * Subclasses append rows here in populateData. MyAdapter reads positions straight from this
     * list, so every change needs a matching adapter notification.
     */
    protected final List<RecyclerModel> dataSet = new ArrayList<>();
    protected final LoadMoreModel loadMoreModel = new LoadMoreModel();

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds the next page position taken from each result; more is loaded only while it is above
     * 0, so 0 or less means no further pages.
     */
    protected int offset;
    private int spanCount;
    /**
     * This stays true from fetch until onApiComplete, so rebinding the load-more row does not
     * start a second request.
     */
    private boolean isFetching;
    private LoadingProgressBar progressBar;
    private ViewGroup emptyView;
    /**
     * Kept across view recreation so onCreateView can show the empty view again without a new
     * request.
     */
    private boolean isEmpty = false;

    private ViewGroup rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, its adapter and dataSet survive configuration changes, so onCreate runs
        // once. The first fetch starts before any view exists, which is why view fields are
        // null-checked elsewhere.
        setRetainInstance(true);
        adapter = new MyAdapter();
        fetch(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        spanCount = getSpanCount();

        rootView = (ViewGroup) inflater.inflate(R.layout.recycler_with_swipe_and_progress, container, false);

        progressBar = (LoadingProgressBar) rootView.findViewById(R.id.progressBar);
        emptyView = (ViewGroup) rootView.findViewById(R.id.empty_view);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        setupRecyclerView();


        // FIXME: need better way to reset progress bar
        if (adapter.getItemCount() > 0) {
            // Retained rows from before the view was recreated are already present, so the loading
            // bar is hidden rather than waiting for a fetch.
            progressBar.setVisibility(View.GONE);
        }

        if (isEmpty) {
            progressBar.setVisibility(View.GONE);
            onShowEmptyView();
        }


        return rootView;
    }

    protected void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {


        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new Spacer());
        recyclerView.setAdapter(adapter);
    }


    /*
     * -- API --
     */

    protected void fetch(final boolean clearList) {

        isFetching = true;
        fetchAPI(clearList);
    }

    protected void onApiComplete() {

        if (progressBar != null) {

            // The refresh layout becomes visible only when the progress animation ends; this
            // happens after every response, failures included.
            progressBar.finish(new LoadingProgressBar.AnimationFinishListener() {
                @Override
                public void onFinish() {
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        // The load-more row is taken out before new data arrives so setData can append the next
        // page and put it back at the end.
        loadMoreModel.removeFromDataSet(dataSet, adapter);
        isFetching = false;

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    protected void apiOnSuccess(T result, boolean clearList) {

        // Completion runs first so the spinner, load-more row and in-flight flag are reset even
        // when the fragment is detached or the result is null.
        onApiComplete();

        if (getActivity() == null || result == null) {
            return;
        }

        if (shouldSetData(result)) {
            isEmpty = false;
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            setData(result, clearList);
        } else if (clearList) {
            isEmpty = true;
            onShowEmptyView();
        }
    }

    protected void apiOnFailure(Throwable error) {

        onApiComplete();
        // A failure only resets the loading state and logs the error; the list keeps its rows.
        GLog.e("", "", error);
    }

    /**
     * Sets the data to the dataset.
     */
    protected void setData(T result, boolean clearList) {

        if (clearList) {
            dataSet.clear();
            // After clearing, the load-more model is told it is no longer in the list so it can be
            // added again.
            loadMoreModel.hasBeenRemovedFromDataSet();
        }

        if (dataSet.isEmpty()) {
            // A fresh list always starts with a SpacerItemModel(1) row before any page content.
            dataSetInitialize();
        }

        // insert starting at this position
        int currentCount = dataSet.size();

        offset = result.offset;

        populateData(result);

        // The load-more row is requested only when the new offset is positive.
        loadMoreModel.addToDataSetIfNecessary(dataSet, offset > 0);

        if (clearList) {
            adapter.notifyDataSetChanged();
        } else {
            // Example: the spacer plus 10 items is 11 rows once the load-more row is removed. A
            // page of 10 plus a new load-more row makes 22 rows, so 11 rows are reported inserted
            // starting at position 11.
            adapter.notifyItemRangeInserted(currentCount, dataSet.size() - currentCount);
        }
    }


    /**
     * Override this method to return spans you need.
     */
    protected abstract int getSpanCount();

    /**
     * The method should return true only if there is valid data.
     */
    protected abstract boolean shouldSetData(@NonNull final T result);

    /**
     * The method populate data to the {@code dataSet}
     */
    protected abstract void populateData(@NonNull final T result);

    /**
     * Should call the API and hand the result to apiOnSuccess or apiOnFailure.
     * Do not clear {@code dataSet} here
     */
    protected abstract void fetchAPI(boolean clearList);

    /**
     * Should create the {@link jp.lanmezo.coordisnap.recyclerview.viewholder.RecyclerGridViewHolder} specific
     * to this Fragment's {@link RecyclerModel.ItemViewType}.
     */
    @Nullable
    protected abstract RecyclerGridViewHolder createViewHolder(ViewGroup parent, RecyclerModel.ItemViewType type);

    /**
     * This is called when a first load or refresh returns no usable data, and again from
     * onCreateView while the list is still empty.
     */
    protected abstract void onShowEmptyView();


    protected void showEmptyView(int titleResId, int textResId, int buttonTextResId, @Nullable View.OnClickListener onClickListener) {

        if (emptyView != null) {

            emptyView.setVisibility(View.VISIBLE);
            TextView title = (TextView) emptyView.findViewById(R.id.title);
            TextView text = (TextView) emptyView.findViewById(R.id.text);
            Button button = (Button) emptyView.findViewById(R.id.button);

            // Passing View.GONE as a resource id hides that part; the button is also hidden when
            // no listener is given.
            if (titleResId == View.GONE) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(getString(titleResId));
            }

            if (textResId == View.GONE) {
                text.setVisibility(View.GONE);
            } else {
                text.setVisibility(View.VISIBLE);
                text.setText(getString(textResId));
            }

            if (buttonTextResId == View.GONE || onClickListener == null) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setText(getString(buttonTextResId));
                button.setOnClickListener(onClickListener);
            }
        }
    }

    private void dataSetInitialize() {
        dataSet.add(new SpacerItemModel(1));
    }

    protected void setPosition(int position) {

        recyclerView.scrollToPosition(position);
    }

    /*
    - Adapter, SpanSizeLookup, ItemDecoration -
   */

    public class MyAdapter extends HeaderFooterAdapter<RecyclerGridViewHolder> {

        @Override
        public int getMainItemViewType(int position) {
            // View types are enum ordinals that onCreateItemViewHolder and getSpanSize decode
            // through values(), so all three rely on the same ItemViewType order.
            return dataSet.get(position).getItemViewType().ordinal();
        }

        @Override
        public RecyclerGridViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

            final RecyclerModel.ItemViewType type = RecyclerModel.ItemViewType.values()[viewType];

            RecyclerGridViewHolder viewHolder;

            // Spacer, load-more, recommended-item and ad rows are built here for every subclass;
            // any other type goes to createViewHolder, which must not return null for it.
            switch (type) {

                case Spacer:
                    viewHolder = SpacerViewHolder.create(parent);
                    break;

                case LoadMore:
                    viewHolder = LoadMoreViewHolder.create(parent);
                    break;

                case RecommendedItem:
                    viewHolder = RecommendedItemViewHolder.create(parent, GridFragment.this);
                    break;

                case AdMob:
                case AdGeneration:
                case Five:
                    viewHolder = AdViewHolder.create(parent, GridFragment.this);
                    break;

                default: {

                    viewHolder = GridFragment.this.createViewHolder(parent, type);

                    if (viewHolder == null) {
                        throw new RuntimeException("unknown type:" + type);
                    }
                }
            }

            return viewHolder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerGridViewHolder holder, int position) {

            final RecyclerModel model = dataSet.get(position);
            holder.populate(model);

            if (model instanceof LoadMoreModel) {
                // Reaching the load-more row while scrolling is what triggers the next page.
                loadMoreIfNecessary();
            }
        }

        @Override
        public int getAdapterItemCount() {
            return dataSet.size();
        }


        public int getSpanSize(int position) {

            int viewType = adapter.getItemViewType(position);

            // header and footer view types span the whole row
            if (viewType == 10001 || viewType == 10002) {

                // With 2 columns, header, footer and full-span rows return 2 and all other rows
                // return 1.
                return spanCount;

            } else {

                RecyclerModel.ItemViewType type = RecyclerModel.ItemViewType.values()[viewType];
                return type.isFullSpan ? spanCount : 1;
            }
        }
    }


    private void loadMoreIfNecessary() {

        if (!isFetching && offset > 0) {
            fetch(false);
        }
    }

    private class Spacer extends RecyclerView.ItemDecoration {

        private int space;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            if (space == 0) {
                // The 8 dp gap is converted to pixels once, on first use, and then reused.
                space = ScreenHelper.dpToPx(Application.getContext(), 8);
            }

            // Only the right and bottom edges get the gap, so items sit flush at the left and top.
            outRect.right = space;
            outRect.bottom = space;
        }
    }


    /*
     - Swipe -
    */

    @Override
    public void onRefresh() {

        // The offset is reset here and the list is cleared when the response arrives; a subclass
        // may pick a different start in fetchAPI.
        offset = 0;
        fetch(true);
    }
}
