/*
 * Binds CoordinateItem objects into grid cells for an ItemListFragment. getView inflates a cell
 * when no recycled view is given, caches its child views in a ViewHolder kept as the view's tag,
 * then calls setData to fill the cell and route taps to fragment.itemTap. setHolderItem picks
 * either the thumbnail or a placeholder image and a text color to match, and hides the category,
 * brand and color rows when they have no value. After each bind, an optional position listener is
 * told the position so it can load more.
 */
package jp.lanmezo.coordisnap.fragment.item;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.Dimmer;
import jp.lanmezo.coordisnap.view.SquareWidthImageView;

import org.apache.commons.lang3.StringUtils;

public class ListItemAdapter extends ArrayAdapter<CoordinateItem> {

    /**
     * The same list handed to the ArrayAdapter superclass; setData indexes into it directly, and
     * SelectItemAdapter reads it with a shifted index.
     */
    protected List<CoordinateItem> items;
    /**
     * Supplies the activity context and resources, and receives item taps; subclasses also launch
     * activities from it.
     */
    public ItemListFragment fragment;
    /**
     * Optional; while null, no load-more check runs.
     */
    private ListItemAdapterPositionListener positionListener;

    public ListItemAdapter(ItemListFragment fragment, List<CoordinateItem> items) {
        super(fragment.getActivity(), 0, items);
        this.fragment = fragment;
        this.items = items;
    }

    public void setPositionListener(ListItemAdapterPositionListener positionListener) {
        this.positionListener = positionListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // If the fragment is detached, nothing is bound and convertView is returned as passed in,
        // which may be null.
        if (fragment.getActivity() != null) {
            if (convertView == null) {
                convertView = LayoutInflater.from(fragment.getActivity())
                    .inflate(R.layout.item_grid_view_cell, null);
                holder = createHolder(convertView);
            } else {
                // A recycled view already carries the holder that createHolder stored in its tag.
                holder = (ViewHolder) convertView.getTag();
            }

            // Binding runs on every call because a recycled cell still shows the previous item's
            // data.
            setData(position, holder);

            if(positionListener != null) {
                // Runs after binding for each shown position, so the listener can start the next
                // page when, for example, position 19 of 20 is drawn.
                positionListener.loadMoreIfNecessary(position);
            }

        }

        return convertView;
    }

    protected void setData(final int position, final ViewHolder holder) {

        // Hidden explicitly because a recycled cell may last have been the add cell in
        // SelectItemAdapter.
        holder.addText.setVisibility(View.GONE);

        final CoordinateItem item = items.get(position);
        setHolderItem(holder, item);

        // Passes whether the item has a thumbnail, together with a listener that hands this item
        // to fragment.itemTap.
        Dimmer.setDimmer(holder.imageView, item.thumbnail != null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.itemTap(item);
            }
        });
    }

    /**
     * Public so subclasses can reuse the per-item binding while handling positions and taps
     * themselves.
     */
    public void setHolderItem(final ViewHolder holder, final CoordinateItem item) {
        Resources resources = fragment.getResources();
		int textColor;
        // White text goes over a loaded thumbnail; dark gray goes over the placeholder image.
        if (item.thumbnail != null) {
            ImageLoader.loadImage(getContext(), holder.imageView, item.thumbnail.middle.url);
            textColor = resources.getColor(R.color.white);
        } else {
            holder.imageView.setImageResource(R.drawable.nophoto_for_item_list);
			textColor = resources.getColor(R.color.dark_gray);
        }

		holder.categoryText.setTextColor(textColor);
		holder.brandText.setTextColor(textColor);
		holder.colorText.setTextColor(textColor);

		// StringUtils.isEmpty treats null and "" alike, so either one hides the category row.
		if (StringUtils.isEmpty(item.getItemSubCategoryName())) {
			holder.categoryText.setVisibility(View.GONE);
		} else {
			holder.categoryText.setVisibility(View.VISIBLE);
			holder.categoryText.setText(item.getItemSubCategoryName());
		}

		if(item.brand.isEmpty()) {
			holder.brandText.setVisibility(View.GONE);
		} else {
			holder.brandText.setVisibility(View.VISIBLE);
			holder.brandText.setText(item.brand);
		}

		// A colorId of 0 hides both the color name and its swatch image; otherwise both are looked
		// up from PropertiesInfo by that id.
		if(item.colorId == 0) {
			holder.colorText.setVisibility(View.GONE);
            holder.colorImage.setVisibility(View.GONE);

		} else {
			holder.colorText.setVisibility(View.VISIBLE);
			holder.colorText.setText(PropertiesInfo.getItemColor(item.colorId).name);
            holder.colorImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(
                    fragment.getActivity(), holder.colorImage, PropertiesInfo.getItemColor(item.colorId).image);

		}
    }

    /**
     * Caches each cell's child views so a recycled cell needs no further findViewById calls.
     */
    protected class ViewHolder {
        FrameLayout topLayout;
        SquareWidthImageView imageView;
		ImageView colorImage;
		TextView colorText;
		TextView brandText;
		TextView categoryText;
        TextView addText;
        LinearLayout checkMark;
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.topLayout = (FrameLayout) convertView.findViewById(R.id.item_grid_view_layout);
        holder.imageView = (SquareWidthImageView) convertView.findViewById(R.id.listImage);
		holder.colorImage = (ImageView) convertView.findViewById(R.id.color_image);
		holder.colorText = (TextView) convertView.findViewById(R.id.color_text);
		holder.brandText = (TextView) convertView.findViewById(R.id.brand_text);
		holder.categoryText = (TextView) convertView.findViewById(R.id.category_title);
        holder.addText = (TextView) convertView.findViewById(R.id.item_add_text);
        holder.checkMark = (LinearLayout) convertView.findViewById(R.id.item_check_mark);

        // Storing the holder in the tag is what lets getView reuse it for recycled views.
        convertView.setTag(holder);
        return holder;
    }
}
