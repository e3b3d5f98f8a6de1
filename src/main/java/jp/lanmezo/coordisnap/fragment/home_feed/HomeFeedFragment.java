/*
 * Shows the home feed as a pull-to-refresh list of recommendation cards, fetched page by page from
 * "/custom-feed/". fetch starts a MyAPIClient request, and its onSuccess filters the returned
 * recommends into the shared recommends list, may insert one area prompt card, and notifies
 * MyAdapter, which reads that same list. MyAdapter picks a view type and a cell builder for each
 * row, and asks for the next page when a row near the end is bound. The offset, canLoad and
 * animedPosition fields carry paging, request gating and animation state between these calls, and
 * the lifecycle methods pause, resume and destroy each ad row's adMob.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.ApiResultWithOffset;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.PreferencesUtils;

public class HomeFeedFragment extends BaseFragment {
    public static final int PICKUP = 4;
    public static final int PICKUP_OTHER = 12;
    public static final int BANNER = 5;
    public static final int AD = 8;
    public static final int USERS = 2;
    public static final int OFFICIAL_BRANDS_LIST = 6;
    public static final int COMMUNITY = 7;
    public static final int SEARCH_TEXTS = 10;
    public static final int BRAND_COORDINATE = 13;
    public static final int COLLECTION = 14;
    public static final int AREAS = 11;

    public static final int MOVIE_AD = 15;

    public static final int AREA_PROMPT = 101;
    /**
     * getItemViewType looks up these five values only for AD rows, one per ad style, so each ad
     * style has its own view type.
     */
    public static final int AD_STYLE_IQON = 900;
    public static final int AD_STYLE_ADGENERATION = 901;
    public static final int AD_STYLE_ADMOB = 902;
    public static final int AD_STYLE_PROFITX_SINGLE = 903;
    public static final int AD_STYLE_PROFITX_DOUBLE = 904;

    /**
     * Used twice: contains() decides which server recommends are kept, and each entry's index is a
     * MyAdapter view type. The order here therefore fixes the view type numbers (AD is index 5,
     * AD_STYLE_ADGENERATION is 7, AD_STYLE_ADMOB is 8), and the 18 entries give the view type
     * count.
     */
    public static final ArrayList<Integer> PARSABLE_RECOMMEND_TYPES = new ArrayList<Integer>();

    static {
        PARSABLE_RECOMMEND_TYPES.add(PICKUP);
        PARSABLE_RECOMMEND_TYPES.add(PICKUP_OTHER);
        PARSABLE_RECOMMEND_TYPES.add(BANNER);
        PARSABLE_RECOMMEND_TYPES.add(OFFICIAL_BRANDS_LIST);
        PARSABLE_RECOMMEND_TYPES.add(COMMUNITY);
        PARSABLE_RECOMMEND_TYPES.add(AD);
        PARSABLE_RECOMMEND_TYPES.add(AD_STYLE_IQON);
        PARSABLE_RECOMMEND_TYPES.add(AD_STYLE_ADGENERATION);
        PARSABLE_RECOMMEND_TYPES.add(AD_STYLE_ADMOB);
        PARSABLE_RECOMMEND_TYPES.add(AD_STYLE_PROFITX_SINGLE);
        PARSABLE_RECOMMEND_TYPES.add(AD_STYLE_PROFITX_DOUBLE);
        PARSABLE_RECOMMEND_TYPES.add(SEARCH_TEXTS);
        PARSABLE_RECOMMEND_TYPES.add(AREAS);
        PARSABLE_RECOMMEND_TYPES.add(USERS);
        PARSABLE_RECOMMEND_TYPES.add(BRAND_COORDINATE);
        PARSABLE_RECOMMEND_TYPES.add(COLLECTION);
        PARSABLE_RECOMMEND_TYPES.add(MOVIE_AD);
        PARSABLE_RECOMMEND_TYPES.add(AREA_PROMPT);
    }

    private PullToRefreshListView listView;
    /**
     * Owned by the fragment and shared with MyAdapter, which has no list of its own.
     */
    private List<Recommend> recommends = new ArrayList<Recommend>();
    private MyAdapter adapter;
    /**
     * Cleared when a next-page request starts and set again when that request succeeds or fails,
     * so scrolling near the end sends at most one page request at a time.
     */
    private boolean canLoad = true;
    private View footerView;
    /**
     * Page to request next: a refresh forces 1, and each successful response sets the value. When
     * it becomes 0, fetch sends nothing more.
     */
    private int offset = 1;
    /**
     * Highest row position already animated; a row above it animates once, the first time it is
     * bound. Starting at 2 means rows 0 to 2 never animate.
     */
    private int animedPosition = 2;
    /**
     * Whether an area prompt card may still be inserted. It is read from getPrefectureEnable when
     * the view is created, and cleared after the first insertion.
     */
    private boolean prefecturePromptEnable = true;


    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_recycler, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.feed_list);
        // Only pull-down is handled; it reloads from the first page.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                GAHelper.sendEvent("RECOMMEND_REFRESH");
                fetch(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);

        // Empty strings leave the pull indicator without any text.
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");

        listView.setScrollingWhileRefreshingEnabled(true);

        prefecturePromptEnable = getPrefectureEnable();

        // The first fetch always uses offset 1 and so adds no footer; removing it here clears any
        // footer left from an earlier view.
        invisibleFooter();
        fetch(true);

        showProgress(true);

        return view;
    }

    @Override
    protected void removeListenersAndAdapters(View view) {
        if (null != listView) {
            listView.setOnClickListener(null);
            listView.setOnItemClickListener(null);
            // The cast picks the OnRefreshListener overload; a bare null would be ambiguous with
            // the OnRefreshListener2 overload.
            listView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
        }
    }

    /**
     * @param isRefresh 先頭データを取得する時はtrue
     */
    public void fetch(boolean isRefresh) {
        // A refresh restarts at page 1; otherwise the offset stored from the last response is
        // used. Offset 0 ends paging: no request is sent, only the spinner is stopped, and canLoad
        // stays false, so MyAdapter asks for no more pages.
        offset = isRefresh ? 1 : offset;
        if (offset == 0) {
            listView.onRefreshComplete();
        } else {
            visibleFooter();
            RequestParams params = new RequestParams("offset", offset);
            // A refresh passes clearList true, so the old rows stay on screen until the new first
            // page arrives.
            new MyAPIClient(isRefresh).get("/custom-feed/", params, FeedWrapper.class);
        }
    }

    /**
     * The adapter reads this same list, so removing the card here and notifying is enough to drop
     * it from the screen.
     */
    public void removeRecommend(Recommend recommend) {
        recommends.remove(recommend);
        adapter.notifyDataSetChanged();
    }

    /**
     * True only when the preference allows the card, the locale is not English, a user is logged
     * in, and that user's prefecture maps to ID 1. The first check that fails returns false.
     */
    private boolean getPrefectureEnable() {
        boolean enable = false;
        if (!PreferencesUtils.prefectureCardEnable() ||
                CustomLocale.isEnglish()) {
            return enable;
        }

        // ログイン済かチェック
        final UserInfo me = LoginUser.getUserInfo();
        if (null == me) {
            return enable;
        }

        // 都道府県IDが1のユーザーのみ
        if (PropertiesInfo.getPrefectureId(me.user.prefecture) == 1) {
            enable = true;
        }
        return enable;
    }

    /**
     * Unknown types are filtered out here, so every kept row has an index in
     * PARSABLE_RECOMMEND_TYPES and a valid view type.
     */
    private boolean canDisplayRecommend(int recommendType) {
        return PARSABLE_RECOMMEND_TYPES.contains(recommendType);
    }

    /**
     * Inflated once and reused, so addFooterView and removeFooterView always act on the same view.
     */
    private View getFooter() {
        if (footerView == null) {
            footerView = View.inflate(getActivity(), R.layout.loading_footer, null);
        }
        return footerView;
    }

    /**
     * Only later pages show the loading footer, because the first request always has offset 1.
     */
    protected void visibleFooter() {
        if (offset > 1) {
            listView.getRefreshableView().addFooterView(getFooter());
        }
    }

    private void invisibleFooter() {
        listView.getRefreshableView().removeFooterView(getFooter());
    }

    /**
     * The ArrayAdapter is built over the fragment's recommends list itself, so a change to that
     * list shows after notifyDataSetChanged. Resource 0 is never used, because getView builds
     * every row.
     */
    private class MyAdapter extends ArrayAdapter<Recommend> {

        public MyAdapter(Context context) {
            super(context, 0, recommends);
        }

        /**
         * The first call for each recommend also marks it displayed and sends "RECOMMEND_DISPLAY",
         * so a row is reported once however often it is rebound. AD rows with ad detail get one
         * view type per adStyle, so a recycled view from one style is not handed to another:
         * adStyle 2 gives 7, and an unknown style falls back to 8. An AD row without detail gets
         * 5.
         */
        @Override
        public int getItemViewType(int position) {
            Recommend recommend = recommends.get(position);
            if (!recommend.isDisplayed) {
                recommend.isDisplayed = true;
                GAHelper.sendEvent(
                        getContext(),
                        "RECOMMEND_DISPLAY",
                        recommend.trackingCode);
            }

            int index;
            if (recommend.type == AD && recommend.ad != null) {
                // adStyleごとのビュータイプ
                switch (recommend.ad.adStyle) {
                    case 1:
                        index = PARSABLE_RECOMMEND_TYPES.indexOf(AD_STYLE_ADMOB);
                        break;
                    case 2:
                        index = PARSABLE_RECOMMEND_TYPES.indexOf(AD_STYLE_ADGENERATION);
                        break;
                    case 5:
                        index = PARSABLE_RECOMMEND_TYPES.indexOf(AD_STYLE_IQON);
                        break;
                    case 8:
                        index = PARSABLE_RECOMMEND_TYPES.indexOf(AD_STYLE_PROFITX_SINGLE);
                        break;
                    case 9:
                        index = PARSABLE_RECOMMEND_TYPES.indexOf(AD_STYLE_PROFITX_DOUBLE);
                        break;
                    default:
                        // その他はAdmob
                        index = PARSABLE_RECOMMEND_TYPES.indexOf(AD_STYLE_ADMOB);
                        break;
                }
            } else {
                index = PARSABLE_RECOMMEND_TYPES.indexOf(recommend.type);
            }
            return index;
        }

        /**
         * Must exceed every index getItemViewType can return, and those indexes are positions in
         * PARSABLE_RECOMMEND_TYPES.
         */
        @Override
        public int getViewTypeCount() {
            return PARSABLE_RECOMMEND_TYPES.size();
        }

        /**
         * Once the fragment is detached, the recycled view is returned untouched. Otherwise the
         * row may first start the next page load, then a builder is chosen by recommend type.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (getActivity() == null) {
                return view;
            }

            loadMoreIfNecessary(position);

            Recommend recommend = recommends.get(position);
            switch (recommend.type) {
                case PICKUP_OTHER:
                case PICKUP:
                    view = RecommendPickUpCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                case BANNER:
                    view = RecommendBannerCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                case OFFICIAL_BRANDS_LIST:
                    view = RecommendBrandCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                case COMMUNITY:
                    view = RecommendCommunityCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                case AD:
                    // An ad row without detail, or a type with no case, gets a bare View when
                    // there is nothing to recycle.
                    if (null != recommend.ad) {
                        view = recommend.ad.createHomeFeedView(HomeFeedFragment.this, view);
                    } else if (view == null) {
                        view = new View(getContext());
                    }
                    break;
                case SEARCH_TEXTS:
                    view = RecommendTextCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                case AREAS:
                    view = RecommendAreaCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                case USERS:
                    view = RecommendUserCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                case BRAND_COORDINATE:
                    view = RecommendBrandCoordiCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                case COLLECTION:
                    view = RecommendCollectionCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                case MOVIE_AD:
                    if (null != recommend.ad) {
                        view = RecommendAdFiveCell.getView(HomeFeedFragment.this, recommend.ad, view);
                    } else if (view == null) {
                        view = new View(getContext());
                    }
                    break;
                case AREA_PROMPT:
                    view = RecommendPrefecturePromptCell.getView(HomeFeedFragment.this, recommend, view);
                    break;
                default:
                    if (view == null) {
                        view = new View(getContext());
                    }
                    break;
            }
            // With animedPosition 2, binding row 3 plays the card animation and raises the mark to
            // 3. Binding row 3 again, or scrolling back to row 1, plays nothing.
            if (animedPosition < position) {
                Animator animator = AnimatorInflater.loadAnimator(getContext(), R.animator.recommend_card_animation);
                animator.setTarget(view);
                animator.start();
                animedPosition = position;
            }

            return view;
        }

        /**
         * Loads more when one of the last three rows is bound: with 20 rows, row 17 passes,
         * because 17 > 16. canLoad blocks further calls until the request ends.
         */
        private void loadMoreIfNecessary(int position) {
            if (canLoad && position > recommends.size() - 4) {
                canLoad = false;
                fetch(false);
            }
        }
    }

    /**
     * Handles one feed request; clearList marks a refresh, whose response replaces the list
     * instead of being appended to it.
     */
    private class MyAPIClient extends APITypedClient<HomeFeedFragment.FeedWrapper> {
        private boolean clearList;

        private MyAPIClient(boolean clearList) {
            this.clearList = clearList;
        }

        /**
         * The spinner, footer and canLoad are reset before the activity check, so a response that
         * arrives after detachment still ends the loading state. A null result or null recommends
         * leaves the list, the offset and the progress indicator unchanged.
         */
        @Override
        protected void onSuccess(FeedWrapper result) {
            listView.onRefreshComplete();
            invisibleFooter();
            canLoad = true;
            if (getActivity() != null) {

                if (result != null && result.recommends != null) {
                    if (clearList) {
                        // Old ad rows have their adMob destroyed before the list is cleared,
                        // because onDestroy only reaches rows still in the list.
                        for (Recommend old : recommends) {
                            if (old.ad != null && old.ad.adMob != null) {
                                old.ad.adMob.destroy();
                            }
                        }
                        recommends.clear();
                        // Back to 2, so rows of the new list above 2 animate again on first bind.
                        animedPosition = 2;
                    }
                    // The next fetch(false) requests this offset, and a value of 0 stops paging.
                    offset = result.offset;
                    for (Recommend recommend : result.recommends) {
                        addRecommendsList(recommend);
                    }
                    showProgress(false);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Drops any type not in PARSABLE_RECOMMEND_TYPES. While the prompt is enabled, the first
         * AREAS card is followed by one locally built AREA_PROMPT card. The flag is then cleared
         * and a refresh does not reset it, so later responses add no prompt until the view is
         * created again.
         */
        private void addRecommendsList(Recommend recommend) {
            if (canDisplayRecommend(recommend.type)) {
                recommends.add(recommend);

                // 都道府県選択promptの追加
                if (prefecturePromptEnable) {
                    if (recommend.type == AREAS) {
                        prefecturePromptEnable = false;
                        // area_prompt card 追加
                        Recommend promptCard = new Recommend();
                        promptCard.type = HomeFeedFragment.AREA_PROMPT;
                        promptCard.trackingCode = "type=101&kind=prefecture_prompt";
                        recommends.add(promptCard);
                    }
                }

            }
        }

        /**
         * A failure only ends the loading state. offset is unchanged, so the next bind near the
         * end retries the same page.
         */
        @Override
        protected void onFailure(Throwable error, String content) {
            canLoad = true;
            listView.onRefreshComplete();
            invisibleFooter();
        }

    }

    /**
     * The adMob objects of ad rows follow the fragment's lifecycle: resumed here, paused in
     * onPause and destroyed in onDestroy.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recommends != null) {
            for (Recommend recommend : recommends) {
                if (recommend.ad != null && recommend.ad.adMob != null) {
                    recommend.ad.adMob.resume();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recommends != null) {
            for (Recommend recommend : recommends) {
                if (recommend.ad != null && recommend.ad.adMob != null) {
                    recommend.ad.adMob.pause();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recommends != null) {
            for (Recommend recommend : recommends) {
                if (recommend.ad != null && recommend.ad.adMob != null) {
                    recommend.ad.adMob.destroy();
                }
            }
        }
    }

    /**
     * Response body of "/custom-feed/". Its offset comes from ApiResultWithOffset and becomes the
     * fragment's next offset.
     */
    public class FeedWrapper extends ApiResultWithOffset {
        public List<Recommend> recommends;
    }
}
