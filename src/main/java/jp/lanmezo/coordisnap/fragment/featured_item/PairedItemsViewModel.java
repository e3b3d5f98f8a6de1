/*
 * Draws one list row holding up to two item cells, left and right, for the paged featured item
 * list. populate reuses a recycled row view or inflates a new one, whose tag holds an
 * OuterViewHolder with one InnerViewHolder per cell. Each cell is filled from its item, or made
 * invisible when there is no item. The image tap listener reads the holder's current item, which
 * is replaced every time the cell is bound.
 */
package jp.lanmezo.coordisnap.fragment.featured_item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.item.ItemDetailFragment;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.sectionedlistview.SectionedListViewModel;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.GridImageView;

import org.apache.commons.lang3.StringUtils;

public class PairedItemsViewModel extends SectionedListViewModel {
    private final BaseFragment fragment;
    private final CoordinateItemDetail first;
    private final CoordinateItemDetail second;

    public PairedItemsViewModel(BaseFragment fragment, CoordinateItemDetail first, CoordinateItemDetail second) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.first = first;
        this.second = second;
    }

    /**
     * A recycled convertView must come from createConvertView, since its tag is read as an
     * OuterViewHolder.
     */
    @Override
    public View populate(View convertView) {
        if (null == convertView) {
            convertView = createConvertView();
        }

        OuterViewHolder outerViewHolder = (OuterViewHolder) convertView.getTag();
        populate(outerViewHolder);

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

        View convertView = LayoutInflater.from(context).inflate(R.layout.featured_item_paired_row, null);

        OuterViewHolder outerViewHolder = new OuterViewHolder(convertView);
        convertView.setTag(outerViewHolder);

        return convertView;
    }

    private void populate(OuterViewHolder outerViewHolder) {
        hideOrPopulate(first, outerViewHolder.left);
        hideOrPopulate(second, outerViewHolder.right);
    }

    /**
     * INVISIBLE rather than GONE keeps the empty right cell's space, so a single item on the last
     * row stays at its half width. current is updated before binding, so a recycled cell opens the
     * item it now shows.
     */
    private void hideOrPopulate(CoordinateItemDetail item, InnerViewHolder innerViewHolder) {
        if (null == item) {
            innerViewHolder.rootView.setVisibility(View.INVISIBLE);
        } else {
            innerViewHolder.rootView.setVisibility(View.VISIBLE);
            innerViewHolder.current = item;
            populate(item, innerViewHolder);
        }
    }

    private void populate(CoordinateItemDetail item, InnerViewHolder innerViewHolder) {
        // Loads the poster's icon, brand and sale badge, then the item image, falling back to the
        // list placeholder when there is no thumbnail.
        ImageLoader.loadImage(context, innerViewHolder.icon, item.user.thumbnail);

        innerViewHolder.name.setText(item.brand);
        innerViewHolder.saleImage.setVisibility(item.isOnSale() ? View.VISIBLE : View.GONE);

        if (item.thumbnail != null) {
            ImageLoader.loadImage(context, innerViewHolder.imageView, item.thumbnail.middle.url);
        } else {
            innerViewHolder.imageView.setImageResource(R.drawable.nophoto_for_item_list);
        }
        // Connects the holder's own click listener to the image through Dimmer.
        Dimmer.setDimmer(innerViewHolder.imageView, innerViewHolder.onImageClickListener);

        // The outfit count is formatted into the coordi_number_label string.
        innerViewHolder.outfitCount.setText(fragment.getString(R.string.coordi_number_label, item.outfitsCount));
        // Uses the item's title if it is not empty, otherwise its sub category name.
        String title = StringUtils.isNotEmpty(item.title) ? item.title : item.getItemSubCategoryName();
        innerViewHolder.title.setText(title);

        // The price view is hidden when getNowPriceText is empty or null.
        String price = item.getNowPriceText();
        if (StringUtils.isNotEmpty(price)) {
            innerViewHolder.price.setVisibility(View.VISIBLE);
            innerViewHolder.price.setText(price);
        } else {
            innerViewHolder.price.setVisibility(View.GONE);
        }
    }

    class InnerViewHolder {
        private View rootView;
        private ImageView saleImage;
        private ImageView icon;
        private GridImageView imageView;
        private TextView name;
        private TextView title;
        private TextView outfitCount;
        private TextView price;
        CoordinateItemDetail current;

        /**
         * One listener is made per holder and reused across rebinds. It opens whatever item
         * current holds when tapped and ignores taps before any item is bound.
         */
        private final View.OnClickListener onImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != current) {
                    fragment.getFragmentStack().push(ItemDetailFragment.newInstance(current));
                }
            }
        };

        InnerViewHolder(View cellView) {
            rootView = cellView;
            imageView = (GridImageView) rootView.findViewById(R.id.listImage);
            saleImage = (ImageView) rootView.findViewById(R.id.sale_image);
            icon = (ImageView) rootView.findViewById(R.id.icon);
            name = (TextView) rootView.findViewById(R.id.name);
            title = (TextView) rootView.findViewById(R.id.title);
            outfitCount = (TextView) rootView.findViewById(R.id.outfit_count);
            price = (TextView) rootView.findViewById(R.id.price);
        }
    }

    class OuterViewHolder {
        InnerViewHolder left;
        InnerViewHolder right;

        /**
         * The left and right cells share one cell layout, so the same view IDs are looked up
         * inside each container.
         */
        public OuterViewHolder(View convertView) {
            View leftCellView = convertView.findViewById(R.id.left);
            left = new InnerViewHolder(leftCellView);

            View rightCellView = convertView.findViewById(R.id.right);
            right = new InnerViewHolder(rightCellView);
        }
    }
}
