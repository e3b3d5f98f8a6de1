/*
 * Shows the shop home as a pull-to-refresh list of banner and item rows, under a search field that
 * opens the shop item search screen. onCreate builds the adapter around the fragment's shopItems
 * list, which both share. onViewCreated loads content only while that list is empty, and the
 * shopHome callback appends each returned item and notifies the adapter. canLoad lets only one
 * request run at a time, and offset holds the page to request next, with 0 stopping requests.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.ShopItem;
import jp.lanmezo.coordisnap.model.data.ShopItemWrapper;
import jp.lanmezo.coordisnap.recyclerview.LoadingFooterAdapter;
import jp.lanmezo.coordisnap.search.SearchCoordinateFormActivity;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * ホーム　ショップ
 */
public class HomeShopFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    //項目のタイプ情報
    public static final int BANNER = 5;
    /**
     * These values are matched against each ShopItem's type field, which getMainItemViewType
     * passes through unchanged as the view type.
     */
    public static final int ITEM = 16;

    public static HomeShopFragment newInstance() {

        final HomeShopFragment homeShopFragment = new HomeShopFragment();
        return homeShopFragment;
    }

    // 通信中かどうかのフラグ
    private boolean canLoad = true;
    // 取得完了しているかどうかのフラグ
    private int offset = 1;
    /**
     * The same list object is passed to HomeShopAdapter in onCreate, so the clear and add calls in
     * fetch are seen by the adapter with no copy or hand-off.
     */
    private final List<ShopItem> shopItems = new ArrayList<>();
    private LoadingProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout headerRootView;
    private TextView actvSearch;
    private HomeShopAdapter homeShopAdapter;


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);     // 画面回転時などにonDestroyやonCreateが呼ばれない
        // Created once because the instance is retained, so a rebuilt view reattaches the same
        // adapter and its rows.
        homeShopAdapter = new HomeShopAdapter(shopItems);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.home_shop_recycler, container, false);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.feed_list);
        this.progressBar = (LoadingProgressBar) view.findViewById(R.id.progressBar);
        this.setUpHeaderView((ViewGroup) view);

        recyclerView.setAdapter(this.homeShopAdapter);// アダプタの設定

        // 現在のスクロール位置を保持
        int position = 0;
        // If the layout sets no layout manager, position stays 0 and the list starts at the top;
        // the cast assumes any manager already set is a LinearLayoutManager.
        if (recyclerView.getLayoutManager() != null) {
            position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        recyclerView.scrollToPosition(position);
        recyclerView.setHasFixedSize(true);

        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        this.refreshLayout.setColorSchemeResources(R.color.accent);
        this.refreshLayout.setOnRefreshListener(this);
        // The list is shown at once, skipping the progress animation, only when the adapter
        // reports more than one row, for example after the view is rebuilt for a retained
        // instance.
        if (this.homeShopAdapter.getItemCount() > 1) {
            this.refreshLayout.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The search row only launches another screen: tapping the text opens shop item search instead
     * of taking input here.
     */
    private void setUpHeaderView(final ViewGroup parent) {
        this.headerRootView = (LinearLayout) parent.findViewById(R.id.search_layout);
        this.actvSearch = (TextView) this.headerRootView.findViewById(R.id.searchText);
        this.actvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SearchCoordinateFormActivity.startSearchShopItemActivity(HomeShopFragment.this.getActivity());
            }
        });
    }


    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads only when no items are held yet, so a view rebuilt for a retained instance reuses
        // them; fetch(false) keeps offset as it is, which is 1 on the first load.
        if (shopItems.size() == 0) {
            this.fetch(false);
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh restarts at offset 1; if a request is already running, fetch ignores
        // the call.
        this.fetch(true);
    }

    public void fetch(final boolean firstOffset) {
        // canLoad stays false from sending a request until its callback runs, so overlapping calls
        // return here.
        if (!canLoad) {
            return;
        }
        if (firstOffset) {
            this.resetOffset();
        }

        // An offset of 0 from the server means nothing more to load, so loading is switched off on
        // the adapter and no request is sent.
        if (offset == 0) {
            homeShopAdapter.setLoading(false);
            return;
        }

        canLoad = false;
        final CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        api.shopHome(this.offset, new ApiCallback<ShopItemWrapper>() {
            @Override
            public void success(final ShopItemWrapper shopItemWrapper, final Response response) {
                // The list becomes visible only after the progress bar's finish animation has
                // ended.
                if (progressBar != null) {
                    progressBar.finish(new LoadingProgressBar.AnimationFinishListener() {
                        @Override
                        public void onFinish() {
                            refreshLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                // Reset before the data checks so that a discarded response still lets the next
                // fetch run.
                canLoad = true;

                // A detached fragment or a missing body or contents leaves the list and offset
                // unchanged.
                if (getActivity() == null || shopItemWrapper == null || shopItemWrapper.contents == null) {
                    return;
                }

                // On a refresh the old rows are cleared only once a usable response arrives, so a
                // failed refresh keeps them on screen.
                if (firstOffset) {
                    shopItems.clear();
                    homeShopAdapter.setLoading(false);
                }

                // The server's offset becomes the next value sent to shopHome.
                offset = shopItemWrapper.offset;

                for (final ShopItem item : shopItemWrapper.contents) {
                    shopItems.add(item);
                }
                homeShopAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(final RetrofitError error) {
                // offset is left as it is; after a failed refresh it stays at 1, because
                // resetOffset ran before the request.
                canLoad = true;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                // Only failures with no HTTP response, such as network errors, show the toast.
                if (error.getResponse() == null) {
                    showToast(getContext(), R.string.api_error_body);
                }
            }
        });
    }

    /**
     * ページを初期位置に戻す
     */
    private void resetOffset() {
        this.offset = 1;
    }

    public class HomeShopAdapter extends LoadingFooterAdapter<RecyclerView.ViewHolder> {


        List<ShopItem> shopItems;

        public HomeShopAdapter(List<ShopItem> shopItems) {
            this.shopItems = shopItems;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(final ViewGroup parent, final int viewType) {
            if (getActivity() == null) {
                return null;
            }

            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case BANNER:
                    //バナータイプ
                    viewHolder = ShopBannerCell.getViewHolder(HomeShopFragment.this, parent);
                    break;
                case ITEM:
                    //アイテムタイプ
                    viewHolder = ShopItemCell.getViewHolder(HomeShopFragment.this, parent);
                    break;
            }
            return viewHolder;
        }

        @Override
        protected void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Each cast matches the cell created for the same type in onCreateItemViewHolder; the
            // item cell's setData takes only the item, while the banner cell also gets the
            // fragment.
            final ShopItem shopItem = shopItems.get(position);
            switch (holder.getItemViewType()) {
                case BANNER:
                    //バナータイプ
                    ((ShopBannerCell) holder).setData(HomeShopFragment.this, shopItem);
                    break;
                case ITEM:
                    //アイテムタイプ
                    ((ShopItemCell) holder).setData(shopItem);
                    break;
            }
        }

        @Override
        protected int getMainItemViewType(final int position) {
            // The item's own type is used unchanged, so only the BANNER and ITEM values get a cell
            // built by onCreateItemViewHolder.
            final ShopItem shopItem = shopItems.get(position);

            return shopItem.type;
        }

        @Override
        protected int getAdapterItemCount() {
            return shopItems.size();
        }

        /**
         * No loading is driven by scrolling: this fragment calls fetch only from onViewCreated and
         * onRefresh.
         */
        @Override
        protected void loadMoreIfNecessary(final int position) {
        }
    }
}
