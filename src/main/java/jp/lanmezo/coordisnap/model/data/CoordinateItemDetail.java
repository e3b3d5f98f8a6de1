/*
 * An item record with its owner, timestamps, counts, tags and coordinates, which also fills a
 * list-cell layout with its own data. bindLayout and bindLayoutItem both look up fixed child view
 * IDs, set the brand, title, thumbnail and sale badge, and wire the buy button to open productUrl
 * in WebViewActivity. Both also make a tap on the whole cell open ItemDetailActivity with this
 * object. The two differ in how price is shown, in whether the container is forced visible, and in
 * the isItem flag given to the detail screen.
 */
package jp.lanmezo.coordisnap.model.data;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.item.ItemDetailActivity;
import jp.lanmezo.coordisnap.item.ItemHistoryHandle;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.view.GridImageView;
import jp.lanmezo.coordisnap.view.WantButton;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;

public class CoordinateItemDetail extends CoordinateItem {

    public User user;
    public long createdTs;
    public long modifiedTs;
    public int coordinatesCount;
    public int outfitsCount;
    public List<ItemTag> itemTags;
    public List<Coordinate> coordinates;

    /**
     * Shortcut with isSubBrand and isItem both false, so an on-sale item still shows
     * getNowPriceText in charcoal gray, and a tap opens the detail screen with isItem false.
     */
    public void bindLayout(final Activity activity, final ViewGroup layout, final String GAEvent) {
        bindLayout(activity, layout, GAEvent, false, false);
    }

    public void bindLayout(final Activity activity, final ViewGroup layout, final String GAEvent, final boolean isSubBrand, final boolean isItem) {

        // The container is shown every time it is bound, so a caller that wants the cell hidden
        // has to hide it after this call.
        layout.setVisibility(View.VISIBLE);

        // None of these lookups is null-checked, so the layout must contain all six IDs or binding
        // throws a NullPointerException.
        GridImageView imageView = (GridImageView) layout.findViewById(R.id.listImage);
        ImageView saleImage = (ImageView) layout.findViewById(R.id.sale_image);
        TextView name = (TextView) layout.findViewById(R.id.name);
        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView price = (TextView) layout.findViewById(R.id.price);
        Button btnBuy = (Button) layout.findViewById(R.id.btn_buy);

        // Hidden first and made visible only when productUrl is non-empty, so a layout bound
        // before for an item with a URL does not keep showing the button.
        btnBuy.setVisibility(View.GONE);

        name.setText(brand);

        saleImage.setVisibility(isOnSale() ? View.VISIBLE : View.GONE);

        if (thumbnail != null) {
            // Only thumbnail is checked; a thumbnail whose middle is null throws here.
            ImageLoader.loadImage(activity, imageView, thumbnail.middle.url);
        } else {
            imageView.setImageResource(R.drawable.nophoto_for_item_list);
        }

        title.setText(this.title);

        final String salePrice;
        // Both conditions are needed for the pink sale price. An item on sale in a non-sub-brand
        // list falls to the else branch and shows getNowPriceText in charcoal gray.
        if (isOnSale() && isSubBrand) {
            price.setTextColor(ContextCompat.getColor(activity, R.color.shocking_pink));
            salePrice = getSalePrice();
        } else {
            price.setTextColor(ContextCompat.getColor(activity, R.color.charcoal_gray));
            salePrice = getNowPriceText();
        }

        // StringUtils.isNotEmpty is false for both null and "", so either one hides the price view
        // instead of leaving a blank line.
        if (StringUtils.isNotEmpty(salePrice)) {
            price.setVisibility(View.VISIBLE);
            price.setText(salePrice);
        } else {
            price.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(productUrl)) {
            btnBuy.setVisibility(View.VISIBLE);
            // On tap, GAHelper sends an event with GAEvent and the URL, an Apsalar event is
            // recorded and the item id is sent to history, in that order. The web view then opens
            // with the title, or with "" when the title is null or empty.
            btnBuy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GAHelper.sendEvent("EC_ITEM", GAEvent, productUrl);
                    Apsalar.event("EC\u9077\u79fb");
                    ItemHistoryHandle.sendHistory(id);
                    WebViewActivity.startActivity(activity, productUrl, StringUtils.isNotEmpty(CoordinateItemDetail.this.title) ? CoordinateItemDetail.this.title : "", true);
                }
            });
        }
        // Setting a new listener on each bind replaces the old one, so a reused layout always
        // opens the item bound last.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailActivity.startActivity(activity, CoordinateItemDetail.this, isItem);
            }
        });

    }

    /**
     * Item-grid variant: it leaves the container's visibility alone, splits price over two text
     * views, always opens the detail screen with isItem true, and fills an optional WantButton.
     */
    public void bindLayoutItem(final Activity activity, final ViewGroup layout, final String GAEvent) {

        GridImageView imageView = (GridImageView) layout.findViewById(R.id.listImage);
        ImageView saleImage = (ImageView) layout.findViewById(R.id.sale_image);
        TextView name = (TextView) layout.findViewById(R.id.name);
        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView price = (TextView) layout.findViewById(R.id.price);
        TextView priceSale = (TextView) layout.findViewById(R.id.price_sale);
        Button btnBuy = (Button) layout.findViewById(R.id.btn_buy);
        // Only wantButton is null-checked below, so it is the one view the layout may leave out.
        WantButton wantButton = (WantButton) layout.findViewById(R.id.wantButton);

        btnBuy.setVisibility(View.GONE);

        name.setText(brand);

        saleImage.setVisibility(isOnSale() ? View.VISIBLE : View.GONE);

        if (thumbnail != null) {
            ImageLoader.loadImage(activity, imageView, thumbnail.middle.url);
        } else {
            imageView.setImageResource(R.drawable.nophoto_for_item_list);
        }

        title.setText(this.title);

        // With usualPrice 0 or less, both price views are hidden. Otherwise non-empty
        // getReducedTextItem text goes to price_sale. Failing that, usualPrice is shown in dark
        // gray as ¥ plus the output of TextUtils.getFormat3SeparatorComma.
        if (usualPrice > 0) {
            final String reducedText = getReducedTextItem();
            if (StringUtils.isNotEmpty(reducedText)) {
                price.setVisibility(View.GONE);
                priceSale.setVisibility(View.VISIBLE);
                priceSale.setText(reducedText);
            } else {
                priceSale.setVisibility(View.GONE);
                price.setVisibility(View.VISIBLE);
                price.setTextColor(activity.getResources().getColor(R.color.dark_gray));
                price.setText(String.format("¥%s", TextUtils.getFormat3SeparatorComma(usualPrice)));
            }
        } else {
            price.setVisibility(View.GONE);
            priceSale.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(productUrl)) {
            btnBuy.setVisibility(View.VISIBLE);
            btnBuy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GAHelper.sendEvent("EC_ITEM", GAEvent, productUrl);
                    Apsalar.event("EC\u9077\u79fb");
                    ItemHistoryHandle.sendHistory(id);
                    WebViewActivity.startActivity(activity, productUrl, StringUtils.isNotEmpty(CoordinateItemDetail.this.title) ? CoordinateItemDetail.this.title : "", true);
                }
            });
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space, so cells with and without a URL
            // keep the same layout. The listener is cleared so a reused cell has no live buy
            // action.
            btnBuy.setVisibility(View.INVISIBLE);
            btnBuy.setOnClickListener(null);
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailActivity.startActivity(activity, CoordinateItemDetail.this, true);
            }
        });

        // The button receives this whole item.
        if (wantButton != null) {
            wantButton.set(this);
        }
    }
}
