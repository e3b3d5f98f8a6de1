/*
 * Shows a feed card listing up to two recommended collections, each with a thumbnail, title,
 * description, view count and favorite count. getViewHolder inflates the layout, and the
 * constructor builds one CollectionRow per row container, each looking up its own child views.
 * setData fills the header and the more button, binds the first collection into row 1, and then
 * either binds the second collection into row 2 or hides row 2 and the separator. Taps send a GA
 * event through FeedUtil, then open either the collection list or the tapped collection's web
 * page.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.collection.CollectionActivity;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;

public class RecommendCollectionCell extends RecyclerView.ViewHolder {
    private final TextView title;
    private final TextView subTitle;
    private final Button moreButton;
    private final View separateLine;
    private final CollectionRow collectionRow1;
    private final CollectionRow collectionRow2;

    public RecommendCollectionCell(View rootView) {
        super(rootView);
        title = (TextView) rootView.findViewById(R.id.main_title);
        subTitle = (TextView) rootView.findViewById(R.id.sub_title);
        moreButton = (Button) rootView.findViewById(R.id.more_button);
        separateLine = rootView.findViewById(R.id.separate_line);
        collectionRow1 = new CollectionRow(rootView, R.id.collection_layout_1);
        collectionRow2 = new CollectionRow(rootView, R.id.collection_layout_2);
    }

    public static RecommendCollectionCell getViewHolder(Fragment fragment, ViewGroup parent) {
        Activity activity = fragment.getActivity();
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.feed_collection, parent, false);
        return new RecommendCollectionCell(view);
    }

    public void setData(final Fragment fragment, final Recommend recommend) {
        // Nothing is bound when there is no recommend or no collection, so a recycled holder keeps
        // its earlier content in that case.
        if (recommend == null) return;
        if (recommend.collections == null) return;
        if (recommend.collections.size() == 0) return;

        title.setText(recommend.title);
        // A null subtitle becomes an empty string, clearing any text left from a previous bind.
        subTitle.setText(recommend.subTitle != null ? recommend.subTitle : "");

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedUtil.recommendTapEventSendGA(fragment, recommend.trackingCode);
                CollectionActivity.startActivity(fragment.getActivity());
            }
        });
        // more_view is formatted with the localized collection label as its argument.
        moreButton.setText(fragment.getString(R.string.more_view, fragment.getString(R.string.collection)));

        final Collection collection1 = recommend.collections.get(0);
        setDataCell(fragment, recommend, collectionRow1, collection1);

        // With exactly one collection, the second row and its divider are hidden. With two or
        // more, only indices 0 and 1 are shown and any later collections are ignored.
        if (recommend.collections.size() == 1) {
            collectionRow2.layout.setVisibility(View.GONE);
            separateLine.setVisibility(View.GONE);
        } else {
            Collection collection2 = recommend.collections.get(1);
            // Visibility is restored explicitly because a recycled holder may have had row 2
            // hidden by an earlier one-collection card.
            collectionRow2.layout.setVisibility(View.VISIBLE);
            separateLine.setVisibility(View.VISIBLE);
            setDataCell(fragment, recommend, collectionRow2, collection2);
        }

    }

    private void setDataCell(Fragment fragment, Recommend recommend, CollectionRow cell, Collection collection) {
        // A null or empty thumbnail URL falls back to the bundled no-photo image instead of
        // starting a load.
        if (StringUtils.isNotEmpty(collection.getThumbnailUrl())) {
            ImageLoader.loadImage(fragment.getActivity(), cell.image, collection.getThumbnailUrl());
        } else {
            cell.image.setImageResource(R.drawable.nophoto);
        }
        cell.title.setText(collection.title);
        cell.body.setText(collection.description);
        // viewCount is both the plural selector and the format argument; for example, 1 picks the
        // singular form and fills in 1.
        cell.viewCount.setText(fragment.getResources().getQuantityString(R.plurals.view_count, collection.viewCount, collection.viewCount));
        // The count is formatted with %d plus a trailing space, and the localized favorite label
        // is appended; for example, 12 gives "12 " followed by the label.
        cell.favoriteCount.setText(String.format("%d ", collection.favoriteCount) + fragment.getString(R.string.favorite));

        cell.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same GA helper as the more button runs first, with the recommend's tracking
                // code, and then the collection's url and title open in a web view.
                FeedUtil.recommendTapEventSendGA(fragment, recommend.trackingCode);
                WebViewActivity.startActivity(fragment.getActivity(), collection.url, collection.title, true);
            }
        });

    }

    /**
     * Holds one collection row's views. Looking them up inside the row container lets both rows
     * reuse the same child ids.
     */
    private class CollectionRow {
        private final RelativeLayout layout;
        private final ImageView image;
        private final TextView title;
        private final TextView body;
        private final TextView viewCount;
        private final TextView favoriteCount;

        private CollectionRow(View rootView, int collectionLayoutRes) {
            layout = (RelativeLayout) rootView.findViewById(collectionLayoutRes);
            image = (ImageView) layout.findViewById(R.id.image);
            title = (TextView) layout.findViewById(R.id.title);
            body = (TextView) layout.findViewById(R.id.body);
            viewCount = (TextView) layout.findViewById(R.id.view_count);
            favoriteCount = (TextView) layout.findViewById(R.id.favorite_count);
        }
    }
}
