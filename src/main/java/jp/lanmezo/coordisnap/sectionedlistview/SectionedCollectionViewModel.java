/*
 * Fills one list row for a related collection: thumbnail, title, description and a pluralised view
 * count. Tapping the row pushes a WebViewFragment for the collection URL onto the fragment's
 * stack. A row is inflated only when none is recycled, and its ViewHolder is stored as the view
 * tag so a recycled row skips the findViewById lookups. The lifecycle callbacks do nothing.
 */
package jp.lanmezo.coordisnap.sectionedlistview;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.model.data.Collection;
import jp.lanmezo.coordisnap.util.ImageLoader;

import org.apache.commons.lang3.StringUtils;

public class SectionedCollectionViewModel extends SectionedListViewModel {


    private final BaseFragment fragment;
    private final Collection collection;

    /**
     * The fragment supplies the context for super, strings and resources, and the stack that the
     * tap handler pushes onto.
     */
    public SectionedCollectionViewModel(BaseFragment fragment, Collection c) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.collection = c;
    }

    @Override
    public View populate(View convertView) {

        if (convertView == null) {
            convertView = createConvertView();
        }

        // The tag is always a ViewHolder, because createConvertView sets it on every row it
        // creates.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // A null or empty thumbnail URL shows the nophoto drawable, so a recycled row never keeps
        // an old image.
        if (StringUtils.isNotEmpty(collection.getThumbnailUrl())) {
            ImageLoader.loadImage(context, holder.image, collection.getThumbnailUrl());
        }else{
            holder.image.setImageResource(R.drawable.nophoto);
        }
        holder.resultCollectionSearch.setText(fragment.getString(R.string.related_collection));

        holder.title.setText(collection.title);
        holder.description.setText(collection.description);
        // The count picks the plural form and also fills the placeholder; for example, 1 selects
        // the singular form and prints 1.
        holder.viewCount.setText(fragment.getResources().getQuantityString(R.plurals.view_count, collection.viewCount, collection.viewCount));

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the collection's URL in a web view pushed onto the fragment's own stack.
                fragment.getFragmentStack().push(WebViewFragment.newInstance(collection.url));
            }
        });

        return convertView;
    }


    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    private View createConvertView() {

        // Inflated with no parent, so the list places the row itself.
        View convertView = LayoutInflater.from(context).inflate(R.layout.sectioned_list_collection_view, null);

        ViewHolder holder = createHolder(convertView);
        convertView.setTag(holder);

        return convertView;
    }

    private ViewHolder createHolder(View convertView) {

        ViewHolder holder = new ViewHolder();
        holder.layout = (LinearLayout) convertView.findViewById(R.id.collection_layout);
        holder.resultCollectionSearch = (TextView) convertView.findViewById(R.id.search_collection_text);
        holder.image = (ImageView) convertView.findViewById(R.id.image);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.description = (TextView) convertView.findViewById(R.id.description);
        holder.viewCount = (TextView) convertView.findViewById(R.id.view_count);


        return holder;

    }

    /**
     * Caches the child views looked up once in createHolder.
     */
    private class ViewHolder {
        public LinearLayout layout;
        public TextView resultCollectionSearch;
        public ImageView image;
        public TextView title;
        public TextView description;
        public TextView viewCount;
    }
}
