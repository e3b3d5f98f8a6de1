/*
 * Builds and maintains the row list behind a detail screen's RecyclerView. Construction finds the
 * activity's recyclerView, attaches a linear layout manager and the inner adapter, and seeds the
 * list with a single load-more placeholder row. detailFetched swaps that placeholder for rows
 * appended in a fixed order: meta, items, banner, description, tags, comments, recommended shop
 * items, and an ad in portrait. The adapter turns each row's view-type enum ordinal into a view
 * holder and records where the comment row was bound, for scrollForReply. The ad's AdMob object
 * follows the activity lifecycle methods, and prepareForReload destroys it and goes back to the
 * placeholder.
 */
package jp.lanmezo.coordisnap.detail;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.AdModel;
import jp.lanmezo.coordisnap.detail.model.CommentModel;
import jp.lanmezo.coordisnap.detail.model.CoordinateBannerModel;
import jp.lanmezo.coordisnap.detail.model.CoordinateItemModel;
import jp.lanmezo.coordisnap.detail.model.DescriptionModel;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.detail.model.DetailMetaModel;
import jp.lanmezo.coordisnap.detail.model.LoadMoreModel;
import jp.lanmezo.coordisnap.detail.model.RecommendedShopItemModel;
import jp.lanmezo.coordisnap.detail.model.TagItemModel;
import jp.lanmezo.coordisnap.detail.viewholder.AdItemViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.CommentViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.CoordinateBannerViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.CoordinateItemViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.DescriptionItemViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.DetailItemViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.LoadMoreViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.MetaItemViewHolder;
import jp.lanmezo.coordisnap.detail.viewholder.TagItemViewHolder;
import jp.lanmezo.coordisnap.home.feed.ShopItemCell;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.Banner;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.DetailCoordinateResultWrapper;
import jp.lanmezo.coordisnap.model.data.ShopItem;
import jp.lanmezo.coordisnap.recyclerview.HeaderFooterAdapter;
import jp.lanmezo.coordisnap.view.ScreenHelper;

public class DetailRecyclerHelper {

    /**
     * Used to find the RecyclerView and as the context for inflating the header wrapper and every
     * view holder.
     */
    private final Activity activity;

    private final MyAdapter adapter;
    /**
     * Backing list for the adapter's main items; each public method that changes it calls a notify
     * method afterwards so the adapter sees the change.
     */
    private final List<DetailItemModel> dataSet = new ArrayList<DetailItemModel>();
    /**
     * Kept so onResume, onPause, onDestroy and prepareForReload can reach its adMob object.
     */
    private AdDetail ad;
    private ObservableRecyclerView recyclerView;
    /**
     * Position last passed to onBindItemViewHolder for a CommentViewHolder; stays 0 until such a
     * row is bound.
     */
    private int commentViewHolderPosition;
    /**
     * scrollForReply only checks this for null; it is set from outside through
     * setCommentViewHolder.
     */
    private CommentViewHolder commentViewHolder;

    public DetailRecyclerHelper(Activity activity)
    {
        this.activity = activity;
        this.adapter = new MyAdapter();

        // The activity's layout must already contain R.id.recyclerView: otherwise findViewById
        // returns null and setLayoutManager throws NullPointerException.
        performLayout();
    }


    /**
     * A View can have only one parent, so the header is detached from any earlier parent before
     * each new wrapper adopts it; otherwise addView would throw IllegalStateException.
     */
    public void initialHeader(final View view) {
        adapter.setHeaderListener(new HeaderFooterAdapter.FooterGenerateListener() {
            @Override
            public View getView(ViewGroup parent) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // attachToRoot is false, so parent only supplies layout params and the adapter
                // attaches the returned wrapper; the cast needs that layout's root to be a
                // LinearLayout.
                LinearLayout parentView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.coordinate_image_portrait_wrapper, parent, false);
                parentView.addView(view);
                return parentView;
            }
        });
    }
    /**
     * Held so detailFetched removes exactly this placeholder instance; LoadMoreModel does not
     * override equals, so removal matches by identity.
     */
    private LoadMoreModel loadMoreModel;

    private void performLayout()
    {
        // Gives the list one loading row before the detail result arrives.
        dataSet.add(loadMoreModel = new LoadMoreModel());

        recyclerView = (ObservableRecyclerView) activity.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // Scroll callbacks are wired only when the activity implements the interface; other
        // activities get no scroll events.
        if (activity instanceof ObservableScrollViewCallbacks)
        {
            recyclerView.setScrollViewCallbacks((ObservableScrollViewCallbacks)activity);
        }
        recyclerView.setPadding(0, 0, 0, 0);

        adapter.notifyDataSetChanged();
    }

    /**
     * The ad is destroyed before its reference is dropped, because onDestroy could not reach it
     * afterwards; performLayout then re-seeds the placeholder and re-attaches the adapter.
     */
    public void prepareForReload()
    {
        if (ad != null && ad.adMob != null)
            ad.adMob.destroy();
        ad = null;

        dataSet.clear();

        performLayout();
    }

    /**
     * The order of the adds below is the on-screen order. Example: 2 items, no banner, empty tags,
     * non-null comments, 3 recommended items, portrait, non-null ad gives 8 rows: Meta,
     * CoordinateItem, Description, Comment, three RecommendedShopItem, Ad.
     */
    public void detailFetched(DetailCoordinateResultWrapper result)
    {
        // Does nothing if the placeholder is already gone, as when this runs twice without
        // prepareForReload; the new rows are then appended after the old ones.
        dataSet.remove(loadMoreModel);

        dataSet.add(new DetailMetaModel(result.coordinate));

        layoutItems(result.coordinate);

        layoutBanner(result.banner);

        // DescriptionModel calls userDetail.onFieldsCreated, so a null userDetail throws
        // NullPointerException here.
        dataSet.add(new DescriptionModel(result.coordinate, result.userDetail));

        layoutTags(result.coordinate);

        layoutComments(result.coordinate);

        layoutRecommendedItems(result.coordinate);


        // In landscape no ad row is added and this.ad keeps its current value.
        if (!ScreenHelper.isLandscape())
        {
            setAd(result.ad);
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * A null ad adds no row and leaves this.ad as it is (null after prepareForReload).
     */
    private void setAd(AdDetail ad) {
        if (ad != null) {
            this.ad = ad;
            dataSet.add(new AdModel(ad));
        }
    }

    /**
     * Only a null list is skipped, so an empty comment list still gets a row, unlike items and
     * tags.
     */
    private void layoutComments(DetailCoordinate result) {
        if (result.comments != null) {
            dataSet.add(new CommentModel(result.comments, result, this));
        }
    }

    private void layoutTags(DetailCoordinate result) {
        if (result.tags != null && !result.tags.isEmpty()) {
            dataSet.add(new TagItemModel(result.tags));
        }
    }

    private void layoutItems(DetailCoordinate result) {
        if (result.items != null && !result.items.isEmpty()) {
            dataSet.add(new CoordinateItemModel(result.items));
        }
    }

    private void layoutBanner(Banner banner)
    {
        if (banner !=null) {
            dataSet.add(new CoordinateBannerModel(banner));
        }
    }
    private void layoutRecommendedItems(DetailCoordinate coordinate)
    {
        // One row per shop item: N recommended items add N rows.
        if (coordinate.recommendShopItems != null) {
            for (ShopItem shopItem: coordinate.recommendShopItems)
            {
                dataSet.add(new RecommendedShopItemModel(shopItem));
            }
        }
    }

    /**
     * The position goes straight to notifyItemChanged, so the caller must pass the adapter's
     * position for that row.
     */
    public void needRefreshData(int position)
    {
        adapter.notifyItemChanged(position);
    }

    /**
     * Scrolls to the last bound comment position, and only after setCommentViewHolder has supplied
     * a non-null holder.
     */
    public void scrollForReply() {
        if (commentViewHolder != null) {
            recyclerView.smoothScrollToPosition(commentViewHolderPosition);
        }
    }

    public void setCommentViewHolder(CommentViewHolder commentViewHolder) {
        this.commentViewHolder = commentViewHolder;
    }

    //*************** life cycle *****************//
    public void onResume() {
        if (ad != null && ad.adMob != null)
            ad.adMob.resume();
    }

    public void onPause() {
        if (ad != null && ad.adMob != null)
            ad.adMob.pause();
    }
    public void onDestroy() {
        if (ad != null && ad.adMob != null)
            ad.adMob.destroy();
    }

    private class MyAdapter extends HeaderFooterAdapter<DetailItemViewHolder> {

        @Override
        public int getMainItemViewType(int position) {
            // The view type is the enum ordinal, e.g. Comment gives 4; onCreateItemViewHolder
            // inverts it with values().
            DetailItemModel model = dataSet.get(position);
            return model.getItemViewType().ordinal();
        }

        @Override
        public DetailItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Example: viewType 4 maps back to Comment through values()[4].
            DetailItemModel.ItemViewType type = DetailItemModel.ItemViewType.values()[viewType];
            DetailItemViewHolder vh = null;
            switch (type)
            {
                case LoadMore:
                    vh = LoadMoreViewHolder.create(parent, activity);
                break;
                case Meta:
                    vh = MetaItemViewHolder.create(parent, activity);
                    break;
                case CoordinateItem:
                    vh = CoordinateItemViewHolder.create(parent, activity);
                    break;
                case Tag:
                    vh = TagItemViewHolder.create(parent, activity);
                    break;
                case Comment:
                    vh = CommentViewHolder.create(parent, activity);
                    break;
                case Description:
                    vh = DescriptionItemViewHolder.create(parent, activity);
                    break;
                case Ad:
                    vh = AdItemViewHolder.create(parent, activity);
                    break;
                case Banner:
                    vh = CoordinateBannerViewHolder.create(parent,activity);
                    break;
                case RecommendedShopItem:
                    vh = ShopItemCell.getViewHolder(activity, parent);
                    break;
            }
            // All nine enum constants have a case, so the exception below is reached only if a
            // factory returns null or a new constant has no case.
            if (vh != null)
            {
                return vh;
            }
            throw new RuntimeException("unknown type: " + type);
        }

        @Override
        public void onBindItemViewHolder(DetailItemViewHolder holder, int position) {
            holder.populate(dataSet.get(position));

            // Records the position after populate, so a later rebind of the comment row updates
            // what scrollForReply targets.
            if (holder instanceof CommentViewHolder) {
                commentViewHolderPosition = position;
            }
        }

        @Override
        public int getAdapterItemCount() {
            return dataSet.size();
        }
    }
}
