/*
 * Shows one channel's home feed of recommendations as a paged, pull-to-refresh list.
 * createFragment stores the channel id and analytics event name in the arguments, and onCreate
 * builds the adapter and starts the first fetch. Each fetch calls the customFeed API with the
 * current page offset. Its callback filters each returned recommendation against
 * PARSABLE_RECOMMEND_TYPES and appends it to the shared recommends list, which the inner adapter
 * reads for counts, view types and binding. The adapter asks for the next page as the user nears
 * the end, and the canLoad flag lets only one request run at a time. The lifecycle methods pause,
 * resume and destroy any AdMob objects held by loaded items.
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

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.ApiResultWithOffset;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.recyclerview.LoadingFooterAdapter;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.LoadingProgressBar;
import jp.lanmezo.coordisnap.view.ScreenHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * 表示可能なおすすめタイプ一覧
     */
    public static final ArrayList<Integer> PARSABLE_RECOMMEND_TYPES;

    //項目のタイプ情報
    public static final int PICKUP = 4;
    public static final int BANNER = 5;
    public static final int OFFICIAL_BRANDS_LIST = 6;// 注目のブランド
    public static final int COMMUNITY = 7;// コミュニティ
    public static final int AD = 8;// 広告: adStyleによってアイテムのデザインを変える
    /**
     * These two are not types sent by the server: getMainItemViewType maps an AD item to one of
     * them by its adStyle, so they act only as view types.
     */
    public static final int AD_STYLE_ADGENERATION = 901;// Adgeneration
    public static final int AD_STYLE_ADMOB = 899;// AdMob
    public static final int MOVIE_AD = 15; // 動画タイプの広告
    public static final int ITEM = 16;// アイテム
    public static final int PERSONALIZE_USERS = 17;// パーソナライズユーザー

    public static final int SEARCH_TEXTS = 10;// おすすめ検索キーワード
    public static final int AREAS = 11;// おすすめ検索キーワード（areas)
    public static final int PICKUP_OTHER = 12;// ピックアップ（その他）
    public static final int BRAND_COORDINATE = 13;// ブランド特集　
    public static final int USERS = 2;// フォロー中のあの人
    public static final int COLLECTION = 14;// コレクションタイプ

    static {
        // A static initializer runs once when the class loads, so the landscape and smartphone
        // check below reflects the device at that moment; a later rotation does not change the
        // list.
        PARSABLE_RECOMMEND_TYPES = new ArrayList<Integer>();
        PARSABLE_RECOMMEND_TYPES.add(PICKUP);
        PARSABLE_RECOMMEND_TYPES.add(PICKUP_OTHER);
        PARSABLE_RECOMMEND_TYPES.add(BANNER);
        PARSABLE_RECOMMEND_TYPES.add(OFFICIAL_BRANDS_LIST);
        PARSABLE_RECOMMEND_TYPES.add(COMMUNITY);
        // Ad types are accepted only in portrait on a smartphone. Otherwise AD and MOVIE_AD items
        // fail canDisplayRecommend, are dropped in addRecommendsList and never reach the adapter.
        if (!ScreenHelper.isLandscape() && Application.isSmartPhone) {
            PARSABLE_RECOMMEND_TYPES.add(AD);
            PARSABLE_RECOMMEND_TYPES.add(AD_STYLE_ADGENERATION);
            PARSABLE_RECOMMEND_TYPES.add(AD_STYLE_ADMOB);
            PARSABLE_RECOMMEND_TYPES.add(MOVIE_AD);
        }
        PARSABLE_RECOMMEND_TYPES.add(ITEM);
        PARSABLE_RECOMMEND_TYPES.add(PERSONALIZE_USERS);
        PARSABLE_RECOMMEND_TYPES.add(SEARCH_TEXTS);
        PARSABLE_RECOMMEND_TYPES.add(AREAS);
        PARSABLE_RECOMMEND_TYPES.add(USERS);
        PARSABLE_RECOMMEND_TYPES.add(BRAND_COORDINATE);
        PARSABLE_RECOMMEND_TYPES.add(COLLECTION);
    }

    /**
     * The values go into the arguments Bundle so they survive the framework recreating the
     * fragment; getChannelId and getGAEventName read them back under the same keys.
     */
    public static HomeFeedFragment createFragment(final int channelId, final String GAEvent) {
        final HomeFeedFragment fragment = new HomeFeedFragment();
        final Bundle args = new Bundle();
        args.putInt("channel_id", channelId);
        args.putString("ga_event", GAEvent);
        fragment.setArguments(args);
        return fragment;
    }

    // 通信中かどうかのフラグ
    private boolean canLoad = true;
    // 取得完了しているかどうかのフラグ
    private int offset = 1;
    /**
     * Shared between the fetch callback, which fills it, and MyAdapter, which reads positions from
     * it. offset holds the next page to request: 1 is the first page, and 0, when received from
     * the server, stops further requests.
     */
    private final List<Recommend> recommends = new ArrayList<>();
    private MyAdapter adapter;
    private LoadingProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, the adapter and the loaded list outlive view
        // recreation, so onCreateView reattaches this.adapter instead of fetching again.
        this.setRetainInstance(true);     // 画面回転時などにonDestroyやonCreateが呼ばれない
        this.adapter = new MyAdapter();   // アダプタ作成
        this.fetch(true);                 // API を叩いてレコメンド配列を取得
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.home_feed_recycler, container, false);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.feed_list);
        this.progressBar = (LoadingProgressBar) view.findViewById(R.id.progressBar);
        recyclerView.setAdapter(this.adapter);            // アダプタの設定

        // 現在のスクロール位置を保持
        int position = 0;
        // If the layout gives the RecyclerView no layout manager, position stays 0 and the list
        // starts at the top; the cast assumes any manager already set is a LinearLayoutManager.
        if (recyclerView.getLayoutManager() != null) {
            position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        recyclerView.scrollToPosition(position);
        recyclerView.setHasFixedSize(true);

        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        this.refreshLayout.setColorSchemeResources(R.color.accent);
        this.refreshLayout.setOnRefreshListener(this);
        // With a retained instance the adapter may already hold items when the view is rebuilt, so
        // the list is shown at once instead of waiting for the progress animation that a fetch's
        // success would finish.
        if (this.adapter.getItemCount() > 0) {
            this.refreshLayout.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh restarts from page 1. If a request is already in flight fetch ignores
        // this call, and the spinner stays until that request's callback clears it.
        GAHelper.sendScreenNameAndEvent(this, "RECOMMEND_REFRESH");
        this.fetch(true);
    }

    /**
     * レコメンド情報をフィードから取得
     *
     * @param firstOffset 項目の初期位置（true:1ページ目から,false:これまでのページ位置から）
     */
    public void fetch(final boolean firstOffset) {
        // canLoad is false from the moment a request is sent until its success or failure callback
        // runs, so overlapping calls return here with no effect.
        if (!this.canLoad) {
            return;
        }
        // Kept so a failed or discarded refresh can restore the paging position: at offset 4, a
        // refresh sets offset to 1, and if the call fails offset goes back to 4 so scrolling
        // resumes from there.
        final int previousOffset = this.offset;
        if (firstOffset) {
            this.resetOffset();
        }
        // Offset 0 means the server reported no further pages, so loading is switched off on the
        // adapter and no request is made; a refresh resets to 1 first and so always passes this
        // check.
        if (this.offset == 0) {
            this.adapter.setLoading(false);
            return;
        }

        this.canLoad = false;
        final CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
        // fetch is first called from onCreate, before onCreateView has set progressBar and
        // refreshLayout, which is why the success and failure callbacks check those fields for
        // null.
        api.customFeed(this.getChannelId(), this.offset, new ApiCallback<FeedWrapper>() {
            @Override
            public void success(final FeedWrapper feedWrapper, final Response response) {
                if (HomeFeedFragment.this.progressBar != null) {
                    progressBar.finish(new LoadingProgressBar.AnimationFinishListener() {
                        @Override
                        public void onFinish() {
                            // The list becomes visible only once the progress bar's finish
                            // animation reports it has ended.
                            HomeFeedFragment.this.refreshLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (HomeFeedFragment.this.refreshLayout != null) {
                    HomeFeedFragment.this.refreshLayout.setRefreshing(false);
                }
                // Reset before the data checks so that a discarded or empty response still lets
                // the next fetch run.
                HomeFeedFragment.this.canLoad = true;

                // A detached fragment or a missing body or list discards the response; a refresh
                // then restores the previous offset so paging is unchanged.
                if (HomeFeedFragment.this.getActivity() == null || feedWrapper == null || feedWrapper.recommends == null) {
                    if (firstOffset) {
                        HomeFeedFragment.this.offset = previousOffset;
                    }
                    return;
                }

                // On a refresh the old items are replaced only once a usable response has arrived,
                // so a failed refresh keeps the current list. Their AdMob objects are destroyed
                // first because those items are discarded, and setLoading(true) undoes any
                // setLoading(false) made when paging reached offset 0.
                if (firstOffset) {
                    for (final Recommend old : HomeFeedFragment.this.recommends) {
                        if (old.ad != null && old.ad.adMob != null) {
                            old.ad.adMob.destroy();
                        }
                    }
                    HomeFeedFragment.this.recommends.clear();
                    HomeFeedFragment.this.adapter.setLoading(true);
                }

                // The server's offset becomes the next page to request; a 0 here makes the next
                // fetch stop before calling the API.
                HomeFeedFragment.this.offset = feedWrapper.offset;

                for (final Recommend recommend : feedWrapper.recommends) {
                    this.addRecommendsList(recommend);
                }
                // A full rebind also covers a page whose items were all filtered out.
                HomeFeedFragment.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(final RetrofitError error) {
                // Only a refresh restores previousOffset; a failed page load never changed offset,
                // so the next scroll retries the same page.
                HomeFeedFragment.this.canLoad = true;
                if (firstOffset) {
                    HomeFeedFragment.this.offset = previousOffset;
                }
                if (HomeFeedFragment.this.refreshLayout != null) {
                    HomeFeedFragment.this.refreshLayout.setRefreshing(false);
                }
                // A RetrofitError without a response means no HTTP reply was received, for example
                // on a network error; errors that carry an HTTP response show no toast here.
                if (error.getResponse() == null) {
                    showToast(HomeFeedFragment.this.getContext(), R.string.api_error_body);
                }
            }


            // Types outside PARSABLE_RECOMMEND_TYPES, and AD items without ad details (no cell
            // takes them), are dropped, so they never reach the adapter or take up a position.
            private void addRecommendsList(final Recommend recommend) {
                if (canDisplayRecommend(recommend.type) && !(recommend.type == AD && recommend.ad == null)) {
                    recommends.add(recommend);
                }
            }
        });
    }

    private boolean canDisplayRecommend(final int type) {
        // The boxed Integer is compared by equals, so contains matches by value against the short
        // type list.
        return PARSABLE_RECOMMEND_TYPES.contains(type);
    }

    /**
     * Response body of customFeed: the inherited offset becomes the next page to request, and a
     * null recommends list makes the callback discard the response.
     */
    public class FeedWrapper extends ApiResultWithOffset {
        /**
         * おすすめ情報
         */
        public List<Recommend> recommends;
    }

    /**
     * ページを初期位置に戻す
     */
    private void resetOffset() {
        this.offset = 1;
    }

    /**
     * アダプタークラス
     */
    public class MyAdapter extends LoadingFooterAdapter<RecyclerView.ViewHolder> {

        /**
         * Every count, view type and bind reads the fragment's recommends list, so a position here
         * is an index into that list. The viewType comes from getMainItemViewType, so an AD item
         * arrives as AD_STYLE_ADMOB or AD_STYLE_ADGENERATION.
         */
        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(final ViewGroup parent, final int viewType) {
            if (HomeFeedFragment.this.getActivity() == null) {
                return null;
            }

            RecyclerView.ViewHolder viewHolder = null;
            // PICKUP and PICKUP_OTHER share one cell class; each other type handled here has its
            // own.
            switch (viewType) {
                case PICKUP:
                    //スポットタイプ
                    viewHolder = RecommendPickUpCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case PICKUP_OTHER:
                    //スポットタイプ
                    viewHolder = RecommendPickUpCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case BANNER:
                    //バナータイプ
                    viewHolder = RecommendBannerCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case OFFICIAL_BRANDS_LIST:
                    //注目のブランドリストタイプ
                    viewHolder = RecommendBrandCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case COMMUNITY:
                    //コミュニティタイプ
                    viewHolder = RecommendCommunityCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case AD_STYLE_ADMOB:
                    //AdMobタイプ
                    viewHolder = RecommendAdMobCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case AD_STYLE_ADGENERATION:
                    //AdGenerationタイプ
                    viewHolder = RecommendAdGenerationCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case ITEM:
                    //アイテムタイプ
                    viewHolder = RecommendItemCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case PERSONALIZE_USERS:
                    //パーソナライズユーザーリストタイプ
                    viewHolder = RecommendPersonalizeUsersCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case AREAS:
                    //おすすめ検索キーワード(地域)
                    viewHolder = RecommendAreaCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case BRAND_COORDINATE:
                    //ブランド特集
                    viewHolder = RecommendBrandCoordiCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case COLLECTION:
                    //コレクションタイプ
                    viewHolder = RecommendCollectionCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case MOVIE_AD:
                    //動画広告タイプ
                    viewHolder = RecommendAdFiveOemCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case SEARCH_TEXTS:
                    //おすすめ検索キーワード
                    viewHolder = RecommendTextCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
                case USERS:
                    //フォロー中のあの人
                    viewHolder = RecommendUserCell.getViewHolder(HomeFeedFragment.this, parent);
                    break;
            }
            return viewHolder;
        }

        @Override
        protected void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Each cast matches the cell class created for the same view type in
            // onCreateItemViewHolder, so both switches must change together when a type is added.
            final Recommend recommend = recommends.get(position);
            switch (holder.getItemViewType()) {
                case PICKUP:
                    //スポットタイプ
                    ((RecommendPickUpCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case PICKUP_OTHER:
                    //スポットタイプ
                    ((RecommendPickUpCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case PERSONALIZE_USERS:
                    //パーソナルタイプ
                    ((RecommendPersonalizeUsersCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case BANNER:
                    //バナータイプ
                    ((RecommendBannerCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case OFFICIAL_BRANDS_LIST:
                    //注目のブランドリストタイプ
                    ((RecommendBrandCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case COMMUNITY:
                    //コミュニティタイプ
                    ((RecommendCommunityCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case AD_STYLE_ADMOB:
                    //AdMobタイプ
                    ((RecommendAdMobCell) holder).setData(HomeFeedFragment.this, recommend, adapter, position);
                    break;
                case AD_STYLE_ADGENERATION:
                    //AdGenerationタイプ
                    ((RecommendAdGenerationCell) holder).setData(HomeFeedFragment.this, recommend, adapter, position);
                    break;
                case MOVIE_AD:
                    //動画広告タイプ
                    ((RecommendAdFiveOemCell) holder).setData(HomeFeedFragment.this, recommend, adapter, position);
                    break;
                case ITEM:
                    //アイテムタイプ
                    ((RecommendItemCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case AREAS:
                    //おすすめ検索キーワード(地域)
                    ((RecommendAreaCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case BRAND_COORDINATE:
                    //ブランド特集
                    ((RecommendBrandCoordiCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case COLLECTION:
                    //コレクションタイプ
                    ((RecommendCollectionCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case SEARCH_TEXTS:
                    //おすすめ検索キーワード
                    ((RecommendTextCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                case USERS:
                    //フォロー中のあの人
                    ((RecommendUserCell) holder).setData(HomeFeedFragment.this, recommend);
                    break;
                default:
                    break;
            }
        }

        /**
         * 削除アイテムセット
         */
        public void removeAt(final int position) {
            // Out-of-range positions are ignored: with 5 items, removeAt(5) or removeAt(-1) does
            // nothing. notifyItemRemoved then updates just that row instead of rebinding the whole
            // list.
            if (position > -1 && recommends.size() > position) {
                recommends.remove(position);
                this.notifyItemRemoved(position);
            }
        }

        @Override
        protected int getMainItemViewType(final int position) {
            // This can run many times for the same position, so isDisplayed limits
            // RECOMMEND_DISPLAY to one event per loaded Recommend rather than one per scroll past
            // it.
            final Recommend recommend = recommends.get(position);
            if (!recommend.isDisplayed) {
                recommend.isDisplayed = true;
                GAHelper.sendEvent("RECOMMEND_DISPLAY", recommend.trackingCode);
            }
            final int type;
            if (recommend.type == AD && recommend.ad != null) {
                // adStyle 2 selects the AdGeneration view type (901); any other value, such as 1,
                // falls back to the AdMob view type (899).
                switch (recommend.ad.adStyle) {
                    case 2:
                        //AdGeneration
                        type = AD_STYLE_ADGENERATION;
                        break;
                    default:
                        //AdMob
                        type = AD_STYLE_ADMOB;
                        break;
                }
            } else {
                type = recommend.type;
            }
            return type;
        }

        @Override
        protected int getAdapterItemCount() {
            return recommends.size();
        }

        @Override
        protected void loadMoreIfNecessary(final int position) {
            if (HomeFeedFragment.this.canLoad) {
                // Prefetch threshold: a position within the last three items triggers the next
                // page. With 20 items, positions 17, 18 and 19 call fetch(false), while position
                // 16 does not.
                if (position > recommends.size() - 4) {
                    HomeFeedFragment.this.fetch(false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the AdMob object of each loaded ad item so it follows the fragment's lifecycle;
        // onPause and onDestroy make the matching pause and destroy calls over the same list.
        if (this.recommends != null) {
            for (final Recommend recommend : this.recommends) {
                if (recommend.ad != null && recommend.ad.adMob != null) {
                    recommend.ad.adMob.resume();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.recommends != null) {
            for (final Recommend recommend : this.recommends) {
                if (recommend.ad != null && recommend.ad.adMob != null) {
                    recommend.ad.adMob.pause();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // With a retained instance a rotation does not reach this method, so AdMob objects are
        // destroyed here only when the fragment itself goes away.
        super.onDestroy();
        if (this.recommends != null) {
            for (final Recommend recommend : this.recommends) {
                if (recommend.ad != null && recommend.ad.adMob != null) {
                    recommend.ad.adMob.destroy();
                }
            }
        }
    }

    public String getGAEventName() {
        return this.getArguments().getString("ga_event");
    }

    /**
     * The channel id stored by createFragment is sent to customFeed with every page request.
     */
    private int getChannelId() {
        return this.getArguments().getInt("channel_id");
    }
}
