/*
 * Lists the items worn in a coordinate, one row per item, with separator lines between rows.
 * populate builds the rows once. Items that report isProduct get a richer row with price, sale
 * marker and a buy button that opens the product page; the others get a plain row. Tapping either
 * kind of row opens the item detail screen.
 */
package jp.lanmezo.coordisnap.detail.viewholder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.CoordinateItemModel;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.item.ItemDetailActivity;
import jp.lanmezo.coordisnap.item.ItemHistoryHandle;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;

public class CoordinateItemViewHolder extends DetailItemViewHolder {
    private final LinearLayout itemsContentLayout;
    /**
     * Null until the first populate. Later binds keep the rows built then.
     */
    private List<CoordinateItem> current;

    public CoordinateItemViewHolder(View itemsView, Activity activity) {
        super(itemsView, activity);
        itemsContentLayout = (LinearLayout) itemsView.findViewById(R.id.items_content_layout);
    }

    public static DetailItemViewHolder create(ViewGroup parent, Activity activity) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.detail_items_layout, parent, false);
        return new CoordinateItemViewHolder(view, activity);
    }

    @Override
    public void populate(DetailItemModel detailItemModel) {
        if (current == null) {
            current = ((CoordinateItemModel) detailItemModel).items;
            for (int i = 0; i < current.size(); i++) {
                final CoordinateItem item = current.get(i);
                // A separator goes before every item except the first, so n items give n - 1
                // lines.
                if (i > 0) {
                    itemsContentLayout.addView(getSeparatorLineView());
                }
                if (item.isProduct()) {
                    itemsContentLayout.addView(getProductItemView(item));
                } else {
                    itemsContentLayout.addView(getNormalItemView(item));
                }
            }
        }
    }

    private View getNormalItemView(final CoordinateItem item) {
        View view = LayoutInflater.from(itemsContentLayout.getContext())
                .inflate(R.layout.detail_item, itemsContentLayout, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView subCategory = (TextView) view.findViewById(R.id.sub_category);
        TextView detailView = (TextView) view.findViewById(R.id.item_info);
        setImage(item, imageView);
        subCategory.setText(item.getItemSubCategoryName());
        detailView.setText(item.getItemBrandAndColorText());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailActivity.startActivity(activity, item);
            }
        });

        return view;
    }

    private View getProductItemView(final CoordinateItem item) {
        View view = LayoutInflater.from(itemsContentLayout.getContext())
                .inflate(R.layout.product_item, itemsContentLayout, false);
        TextView itemNameView = (TextView) view.findViewById(R.id.item_name);
        TextView subInfoView = (TextView) view.findViewById(R.id.item_sub_info);
        TextView priceView = (TextView) view.findViewById(R.id.price);
        TextView reducedPriceView = (TextView) view.findViewById(R.id.reduced_price);
        ImageView itemImage = (ImageView) view.findViewById(R.id.image);
        ImageView saleImage = (ImageView) view.findViewById(R.id.sale_image);
        LinearLayout buyButton = (LinearLayout) view.findViewById(R.id.btn_buy);

        // Falls back to the sub-category name when the product has no title.
        if (StringUtils.isNotEmpty(item.title)) {
            itemNameView.setText(item.title);
        } else {
            itemNameView.setText(item.getItemSubCategoryName());
        }
        // Starts hidden on every build and is shown only when a reduced text exists.
        saleImage.setVisibility(View.GONE);
        // The usual price is shown only when positive, with a yen sign and the TextUtils
        // formatting. When a reduced text exists, the usual price is greyed and struck through,
        // and the reduced text fills its own view.
        if (item.usualPrice > 0) {
            priceView.setText("¥" + TextUtils.getFormat3SeparatorComma(item.usualPrice));
            String reducedText = item.getReducedText();
            if (StringUtils.isNotEmpty(reducedText)) {
                priceView.setTextColor(activity.getResources().getColor(R.color.dark_gray));
                TextUtils.setStrike(priceView);
                reducedPriceView.setText(reducedText);
                saleImage.setVisibility(View.VISIBLE);
            }
        }
        subInfoView.setText(item.getItemBrandAndColorText());
        setImage(item, itemImage);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A buy tap logs to GA and Apsalar and records the item id in history. It then
                // opens the product URL in a web view titled with the item title.
                GAHelper.sendEvent("EC_ITEM", "COORDINATE_DETAIL_ITEM", item.productUrl);
                Apsalar.event("EC遷移");
                ItemHistoryHandle.sendHistory(item.id);
                WebViewActivity.startActivity(activity, item.productUrl, item.title, true);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailActivity.startActivity(activity, item);
            }
        });

        return view;
    }

    public View getSeparatorLineView() {
        View line = LayoutInflater.from(itemsContentLayout.getContext())
                .inflate(R.layout.item_separate_line, itemsContentLayout, false);
        return line;
    }

    /**
     * Loads the middle-size thumbnail URL when a thumbnail exists; otherwise it shows the bundled
     * nophoto image.
     */
    public void setImage(CoordinateItem item, ImageView image) {
        if (item.thumbnail != null) {
            ImageLoader.loadImage(activity, image, item.thumbnail.middle.url);
        } else {
            image.setImageResource(R.drawable.nophoto);
        }
    }
}
