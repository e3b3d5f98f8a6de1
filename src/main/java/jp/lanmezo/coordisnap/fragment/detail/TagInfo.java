/*
 * Fills the coordinate detail header with two sections: a list of the outfit's items and a flow of
 * keyword tags. The owning fragment creates it with the header view, which hides both sections,
 * and then calls load for each fetched detail. load runs setItemInfo and then setKeywords, and
 * each one sets the shared show flag when it has content. The tag section's outer container is
 * shown only after both have run. Taps push new fragments onto the owning fragment's stack: a tag
 * search, an item detail, or the product's web page.
 */
package jp.lanmezo.coordisnap.fragment.detail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.fragment.grid.SearchCoordiResultFragment;
import jp.lanmezo.coordisnap.fragment.item.ItemDetailFragment;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.DetailCoordinate;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.TextUtils;
import jp.lanmezo.coordisnap.view.FlowLayout;
import jp.lanmezo.coordisnap.view.ScreenHelper;

import org.apache.commons.lang3.StringUtils;

public class TagInfo {

    /**
     * Supplies the activity and the fragment stack that every click handler pushes onto, and it is
     * refetched when an item is edited.
     */
    final private DetailCoordiFragment fragment;
    final private LayoutInflater inflater;
    final private ViewGroup itemInfoLayout;
    final private ViewGroup tagInfoLayout;
    /**
     * Set to true by setItemInfo or setKeywords when either has content, and read by load after
     * both have run.
     */
    boolean show;
    private DetailCoordinate detail;

    /**
     * Both sections start hidden, so nothing empty shows before load has been given data.
     */
    public TagInfo(DetailCoordiFragment fragment, ViewGroup headerView) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());

        this.itemInfoLayout = (ViewGroup) headerView.findViewById(R.id.itemInfo);
        itemInfoLayout.setVisibility(View.GONE);

        this.tagInfoLayout = (ViewGroup) headerView.findViewById(R.id.tagInfo);
        tagInfoLayout.setVisibility(View.GONE);
    }

    /**
     * The order matters: both setters must run before show is read, or the outer tag container
     * could stay hidden while it holds items or keywords.
     */
    public void load(DetailCoordinate detail) {
        this.detail = detail;

        setItemInfo();
        setKeywords();

        tagInfoLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Each tag becomes an inflated keyword button in the FlowLayout. Old buttons are removed
     * first, so calling load again does not add duplicates.
     */
    private void setKeywords() {
        ViewGroup view = (ViewGroup) tagInfoLayout.findViewById(R.id.keywords);
        if (detail.tags.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            show = true;
            view.setVisibility(View.VISIBLE);

            FlowLayout list = (FlowLayout) tagInfoLayout.findViewById(R.id.keywordsList);
            list.removeAllViews();
            for (final String tag : detail.tags) {
                final TextView keyword = (TextView) inflater.inflate(R.layout.keyword_button, null);
                keyword.setText(tag);
                keyword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // タグはIDではなくテキストで飛ぶ
                        fragment.getFragmentStack().push(SearchCoordiResultFragment.newInstance(tag));
                    }
                });

                // 5 dp is converted to pixels for the current screen and passed as both
                // FlowLayout.LayoutParams arguments.
                int space = ScreenHelper.dpToPx(fragment.getActivity(), 5);
                keyword.setLayoutParams(new FlowLayout.LayoutParams(space, space));
                list.addView(keyword);
            }
        }
    }

    /**
     * Adds one cell per item and a thick separator only between neighbouring cells. For example, 3
     * items give cell, separator, cell, separator, cell, which is 2 separators. A null or empty
     * item list hides the section and leaves show unchanged.
     */
    private void setItemInfo() {
        if (detail.items != null && !detail.items.isEmpty()) {
            show = true;
            itemInfoLayout.setVisibility(View.VISIBLE);

            ViewGroup list = (ViewGroup) itemInfoLayout.findViewById(R.id.itemInfoList);
            list.removeAllViews();

            for (int i = 0; i < detail.items.size(); i++) {
                CoordinateItem item = detail.items.get(i);
                View view = getItemCellView(item);
                list.addView(view);

                if (i + 1 < detail.items.size()) {
                    // Passing list as the parent attaches the inflated separator to it right away,
                    // so no addView call is needed.
                    inflater.inflate(R.layout.list_separator_thick, list);
                }
            }

        } else {
            itemInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Items that have a product URL get the buy layout with prices; others get the plain info
     * layout. In both cases, tapping the cell opens the item detail.
     */
    private View getItemCellView(final CoordinateItem item) {
        ViewGroup itemView;
        if (item.hasProductUrl()) {
            itemView = getProductItemView(item);
        } else {
            itemView = getNormalItemView(item);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アイテム詳細
                pushItemDetailFragment(item);
            }
        });

        return itemView;
    }

    private ViewGroup getNormalItemView(CoordinateItem item) {
        RelativeLayout itemCell = (RelativeLayout) inflater.inflate(R.layout.item_info, null);
        TextView categoryTitle = (TextView) itemCell.findViewById(R.id.sub_category_name);
        TextView info = (TextView) itemCell.findViewById(R.id.item_sub_info);
        ImageView img = (ImageView) itemCell.findViewById(R.id.item_image);

        categoryTitle.setText(getItemSubCategoryName(item.itemSubCategoryId));
        info.setText(getItemBrandAndColorText(item));
        setImageView(item, img);
        return itemCell;
    }

    /**
     * Uses the thumbnail's middle-size URL, or the nophoto drawable when the item has no
     * thumbnail.
     */
    private void setImageView(CoordinateItem item, ImageView itemImg) {
        if (item.thumbnail != null) {
            ImageLoader.loadImage(fragment.getActivity(), itemImg, item.thumbnail.middle.url);
        } else {
            itemImg.setImageResource(R.drawable.nophoto);
        }
    }

    /**
     * Builds the buy cell. The title falls back to the sub category name. The price shows only
     * when usualPrice is above 0. The buy button has its own listener that opens the product URL.
     */
    private ViewGroup getProductItemView(final CoordinateItem item) {
        RelativeLayout itemCell = (RelativeLayout) inflater.inflate(R.layout.item_buy, null);
        TextView categoryTitle = (TextView) itemCell.findViewById(R.id.item_name);
        TextView itemInfo = (TextView) itemCell.findViewById(R.id.item_sub_info);
        TextView priceLabel = (TextView) itemCell.findViewById(R.id.price);
        TextView priceValue = (TextView) itemCell.findViewById(R.id.reduced_price);
        ImageView itemImg = (ImageView) itemCell.findViewById(R.id.item_image);
        ImageView saleIcon = (ImageView) itemCell.findViewById(R.id.sale_image);

        LinearLayout buyButton = (LinearLayout) itemCell.findViewById(R.id.btn_buy);

        // item name, falling back to the sub category name
        if (StringUtils.isNotEmpty(item.title)) {
            categoryTitle.setText(item.title);
        } else {
            categoryTitle.setText(getItemSubCategoryName(item.itemSubCategoryId));
        }

        // The sale icon is hidden by default and shown only when a reduced price text exists.
        saleIcon.setVisibility(View.GONE);
        if (item.usualPrice > 0) {
            priceLabel.setText("¥" + TextUtils.getFormat3SeparatorComma(item.usualPrice));

            String reducedText = item.getReducedText();
            if (StringUtils.isNotEmpty(reducedText)) {
                // With a reduced price, the usual price is greyed and struck through, and the
                // reduced text goes into the second price label.
                priceLabel.setTextColor(fragment.getResources().getColor(R.color.dark_gray));
                TextUtils.setStrike(priceLabel);
                priceValue.setText(reducedText);
                saleIcon.setVisibility(View.VISIBLE);
            }

        }

        itemInfo.setText(getItemBrandAndColorText(item));
        setImageView(item, itemImg);

        // 商品購入ボタンtapリスナ
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the analytics event and the Apsalar event before opening the product URL
                // in a WebViewFragment.
                GAHelper.sendEvent("coordinate detail item cell", "open production url", item.productUrl);
                Apsalar.event("EC遷移");
                fragment.getFragmentStack().push(WebViewFragment.newInstance(item.productUrl));
            }
        });

        return itemCell;
    }

    /**
     * サブカテゴリーを取得する
     */
    private String getItemSubCategoryName(int id) {
        // Returns an empty string when PropertiesInfo has no sub category for the id, so setText
        // never gets null from here.
        ItemSubCategory subCategory = PropertiesInfo.getItemSubCategory(id);
        return subCategory != null ? subCategory.name : "";
    }

    /**
     * アイテムのブランドとカラー名を取得する
     */
    private String getItemBrandAndColorText(CoordinateItem item) {
        // Brand "X" with a color named "Red" gives "X / Red". An empty brand gives "Red". A
        // colorId of 0 returns the brand unchanged, which may be empty or null.
        String brandText = item.brand;

        if (item.colorId != 0) {
            String colorText = PropertiesInfo.getItemColor(item.colorId).name;

            if (StringUtils.isNotEmpty(brandText)) {
                brandText += " / " + colorText;
            } else {
                brandText = colorText;
            }
        }

        return brandText;
    }

    /**
     * When the detail screen reports an edit, the owning fragment refetches its detail with true,
     * so this header is loaded again with the updated items.
     */
    private void pushItemDetailFragment(final CoordinateItem item) {
        ItemDetailFragment itemDetailFragment = ItemDetailFragment.newInstance(item);
        itemDetailFragment.setEditListener(new ItemDetailFragment.OnEditListener() {

            @Override
            public void onEdit() {
                fragment.fetchDetail(true);
            }
        });
        fragment.getFragmentStack().push(itemDetailFragment);
    }


}
