/*
 * Builds and fills a home-feed card showing up to two collections, each with its image, owner,
 * title, and view and favorite counts. getView inflates the layout and stores a new holder in its
 * tag, or reuses the holder from a recycled view, then calls setData. setData fills the header and
 * the more link, then binds the first collection into the first CollectionRow through setDataCell.
 * It then either hides the second row's container or binds the second collection into it. Every
 * tap sends a tracking event through FeedUtil and pushes a fragment: the collection list for the
 * more link, or a web view of the collection's url for a row.
 */
package jp.lanmezo.coordisnap.fragment.home_feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.fragment.collection.CollectionSlidingFragment;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.model.data.Recommend;
import jp.lanmezo.coordisnap.util.ImageLoader;

import org.apache.commons.lang3.StringUtils;

/**
 * コーディネートコレクション
 */
public class RecommendCollectionCell {

    private TextView title;
    private TextView subTitle;
    private TextView moreText;
    /**
     * Container around the second row; it is hidden when only one collection is given.
     */
    private ViewGroup collection2;

    /**
     * Row holders for the first and second collection, built from the collection_layout_1 and
     * collection_layout_2 sub-layouts.
     */
    private CollectionRow collectionRow1;
    private CollectionRow collectionRow2;

    public RecommendCollectionCell(View convertView) {
        this.title = (TextView) convertView.findViewById(R.id.main_title);
        this.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
        this.moreText = (TextView) convertView.findViewById(R.id.more_text);

        this.collection2 = (ViewGroup) convertView.findViewById(R.id.collection2);

        this.collectionRow1 = new CollectionRow(convertView, R.id.collection_layout_1);
        this.collectionRow2 = new CollectionRow(convertView, R.id.collection_layout_2);

    }

    /**
     * コレクションViewを取得する
     */
    public static View getView(final BaseFragment fragment, final Recommend recommend, View convertView) {
        RecommendCollectionCell cell;
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.feed_collection, null);
            cell = new RecommendCollectionCell(convertView);
            convertView.setTag(cell);
        } else {
            cell = (RecommendCollectionCell) convertView.getTag();
        }

        cell.setData(fragment, recommend);

        return convertView;
    }

    /**
     * 配列に渡されるコレクション両方をセットする
     */
    private void setData(final BaseFragment fragment, final Recommend recommend){

        // Null or empty collections leave the card as it was. At least one element is required
        // because the first one is read unconditionally below.
        if(recommend == null || recommend.collections == null || recommend.collections.size() == 0) return;

        this.title.setText(recommend.title);

        // A missing subtitle is shown as an empty string, so a recycled card does not keep the
        // text from its earlier bind.
        this.subTitle.setText(recommend.subTitle != null ? recommend.subTitle: "");

        this.moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedUtil.recommendTapEventSendGA(fragment, recommend.trackingCode);
                fragment.getFragmentStack().push(CollectionSlidingFragment.newInstance());
            }
        });
        // The more_view format string receives the collection label as its argument.
        this.moreText.setText(fragment.getString(R.string.more_view, fragment.getString(R.string.collection)));

        Collection collection1 = recommend.collections.get(0);
        setDataCell(fragment, recommend, this.collectionRow1, collection1);

        // Only the first two collections are used; any third or later element is never shown.
        if(recommend.collections.size() == 1){
            collection2.setVisibility(View.GONE);
        } else {
            this.collection2.setVisibility(View.VISIBLE);
            // This local variable shadows the collection2 field; the setVisibility calls around it
            // refer to the ViewGroup field.
            Collection collection2 = recommend.collections.get(1);
            setDataCell(fragment, recommend, this.collectionRow2, collection2);
        }
    }

    /**
     * 引数に渡されたコレクション情報をCELLにセットする
     */
    private void setDataCell(final BaseFragment fragment, final Recommend recommend, CollectionRow cell, final Collection collection){
        // StringUtils.isNotEmpty is false for both null and "", so either case shows the nophoto
        // drawable. That drawable also replaces any image left over from a previous bind.
        if(StringUtils.isNotEmpty(collection.getThumbnailUrl())) {
            ImageLoader.loadImage(fragment.getActivity(), cell.image, collection.getThumbnailUrl());
        } else {
            cell.image.setImageResource(R.drawable.nophoto);
        }

        cell.userName.setText(collection.user.userName);
        ImageLoader.loadImage(fragment.getActivity(), cell.userImage, collection.user.thumbnail);
        cell.title.setText(collection.title);
        // Counts are written as plain integers with no grouping, e.g. 1234 becomes "1234".
        cell.viewCount.setText(String.format("%d", collection.viewCount));
        cell.favoriteCount.setText(String.format("%d", collection.favoriteCount));

        cell.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedUtil.recommendTapEventSendGA(fragment, recommend.trackingCode);
                // Tapping a row opens the collection's url in a WebViewFragment.
                fragment.getFragmentStack().push(WebViewFragment.newInstance(collection.url));
            }
        });
    }

    /**
     * Holds the views of one collection row. Each child is found inside the given layout id, which
     * keeps apart the two rows' children that share the same ids.
     */
    private class CollectionRow{
        private RelativeLayout layout;
        private ImageView userImage;
        private ImageView image;
        private TextView title;
        private TextView userName;
        private TextView viewCount;
        private TextView favoriteCount;

        private CollectionRow(View convertView, int collectionLayoutRes){

            this.layout = (RelativeLayout)convertView.findViewById(collectionLayoutRes);

            this.userImage = (ImageView) layout.findViewById(R.id.user_thumbnail);
            this.image = (ImageView) layout.findViewById(R.id.image);
            this.title = (TextView) layout.findViewById(R.id.title);
            this.userName = (TextView) layout.findViewById(R.id.user_name);
            this.viewCount = (TextView) layout.findViewById(R.id.view_count);
            this.favoriteCount = (TextView) layout.findViewById(R.id.favorite_count);
        }
    }

}
