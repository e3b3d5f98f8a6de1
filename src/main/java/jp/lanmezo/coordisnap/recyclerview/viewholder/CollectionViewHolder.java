/*
 * Binds a Collection row. It loads the thumbnail or falls back to a placeholder, fills the header,
 * title, description and a plural view count, and on tap opens the collection URL in
 * WebViewActivity. create inflates the layout and the constructor looks up each child view once,
 * so populate only has to set values.
 */
package jp.lanmezo.coordisnap.recyclerview.viewholder;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.recyclerview.model.CollectionModel;
import jp.lanmezo.coordisnap.recyclerview.model.RecyclerModel;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;

public class CollectionViewHolder extends RecyclerGridViewHolder {
    private final LinearLayout layout;
    private final ImageView image;
    private final TextView resultCollectionSearch;
    private final TextView title;
    private final TextView description;
    private final TextView viewCount;
    private final Fragment fragment;

    public CollectionViewHolder(View itemView, Fragment fragment) {
        super(itemView);
        this.fragment = fragment;
        layout = (LinearLayout) itemView.findViewById(R.id.collection_layout);
        resultCollectionSearch = (TextView) itemView.findViewById(R.id.search_collection_text);
        image = (ImageView) itemView.findViewById(R.id.image);
        title = (TextView) itemView.findViewById(R.id.title);
        description = (TextView) itemView.findViewById(R.id.description);
        viewCount = (TextView) itemView.findViewById(R.id.view_count);
    }

    @Override
    public void populate(RecyclerModel model) {
        CollectionModel collectionModel = (CollectionModel) model;
        final Collection collection = collectionModel.collection;
        // isNotEmpty treats null and empty URLs alike, so both show the nophoto drawable; setting
        // that drawable explicitly also clears an image left over from a recycled row.
        if (StringUtils.isNotEmpty(collection.getThumbnailUrl())) {
            ImageLoader.loadImage(fragment.getActivity(), image, collection.getThumbnailUrl());
        } else {
            // Empty画像を出す
            image.setImageResource(R.drawable.nophoto);
        }

        resultCollectionSearch.setText(fragment.getString(R.string.related_collection));
        title.setText(collection.title);
        description.setText(collection.description);
        // viewCount is passed twice: the first copy lets the quantity rules choose the plural
        // form, and the second fills that form's placeholder. For example, 5 picks the form for
        // five and prints 5.
        viewCount.setText(fragment.getResources().getQuantityString(R.plurals.view_count, collection.viewCount,
                collection.viewCount));
        // Each bind replaces the previous listener, and the final local collection ties the tap to
        // the data bound now rather than to an earlier row.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(fragment.getActivity(), collection.url, collection.title, true);
            }
        });
    }

    public static RecyclerGridViewHolder create(ViewGroup parent, Fragment fragment) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sectioned_list_collection_view, parent,
                false);
        return new CollectionViewHolder(v, fragment);

    }
}
