/*
 * Binds a shop card with a title, an optional see-more button and up to three item slots; it also
 * serves as a DetailItemViewHolder, so detail lists can bind it through populate. The constructor
 * caches the container, the three slot views and the header controls. setData sets the title,
 * wires or hides the button, then shows one slot per item and lets each CoordinateItemDetail fill
 * its own slot.
 */
package jp.lanmezo.coordisnap.home.feed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.detail.model.DetailItemModel;
import jp.lanmezo.coordisnap.detail.model.RecommendedShopItemModel;
import jp.lanmezo.coordisnap.detail.viewholder.DetailItemViewHolder;
import jp.lanmezo.coordisnap.featured_item.ShopFeaturedItemActivity;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.ShopItem;
import jp.lanmezo.coordisnap.util.SearchOption;

public class ShopItemCell extends DetailItemViewHolder {

    private final LinearLayout itemsLayout;
    private final TextView tvTitle;
    private final Button btnMore;

    /**
     * Holds exactly three slots in display order; raising ITEM_MAX_COUNT without adding slots here
     * would make get(i) throw IndexOutOfBoundsException.
     */
    private final ArrayList<ViewGroup> itemsLayoutArray = new ArrayList<>();

    private static final int ITEM_MAX_COUNT = 3;

    public ShopItemCell(View itemView, Activity activity) {
        super(itemView, activity);

        itemsLayout = (LinearLayout)itemView.findViewById(R.id.shop_items);

        itemsLayoutArray.add((ViewGroup) itemView.findViewById(R.id.shop_item_1));
        itemsLayoutArray.add((ViewGroup) itemView.findViewById(R.id.shop_item_2));
        itemsLayoutArray.add((ViewGroup) itemView.findViewById(R.id.shop_item_3));

        tvTitle = (TextView)itemView.findViewById(R.id.shop_titles);
        btnMore = (Button)itemView.findViewById(R.id.shop_see_more);
    }

    /**
     * Both factories inflate shop_card_items without attaching it; the Fragment form just forwards
     * its activity.
     */
    public static ShopItemCell getViewHolder(Fragment fragment, ViewGroup parent) {
        return getViewHolder(fragment.getActivity(), parent);
    }

    public static ShopItemCell getViewHolder(Activity activity, ViewGroup parent) {
        return new ShopItemCell(
                LayoutInflater
                        .from(activity)
                        .inflate(R.layout.shop_card_items, parent, false),
                        activity);
    }

    public void setData(final ShopItem shopItem) {
        if (shopItem == null) {
            return;
        }
        List<CoordinateItemDetail> items = shopItem.items;

        tvTitle.setText(shopItem.title);

        if (shopItem.api != null) {
            btnMore.setVisibility(View.VISIBLE);
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //SEE MORE
                    ShopFeaturedItemActivity.startActivity(activity,
                            shopItem.title,
                            shopItem.api.path,
                            SearchOption.createFromItemQuery(shopItem.api.param));
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the header does not shift
            // between shop items with and without an api.
            btnMore.setVisibility(View.INVISIBLE);
        }

        // With no items the whole item container is GONE, and the slots are left as the previous
        // bind set them.
        if (items == null || items.size() == 0) {
            //No Items
            itemsLayout.setVisibility(View.GONE);
            return;
        } else {
            itemsLayout.setVisibility(View.VISIBLE);
        }
        int i = 0;

        //全てのViewを隠して状態にして、1件ずつデータを元にViewを生成していく。
        //  i は最大でITEM_MAX_COUNTだけとする
        for(ViewGroup vp : itemsLayoutArray) {
            vp.setVisibility(View.INVISIBLE);
        }

        // With five items, slots 0 to 2 are filled and the rest are skipped. With one item, slot 0
        // is filled and slots 1 and 2 stay INVISIBLE, keeping their space.
        for(CoordinateItemDetail item : items) {
            if (i >= ITEM_MAX_COUNT ) {
                break;
            }
            ViewGroup parentView = itemsLayoutArray.get(i);
            parentView.setVisibility(View.VISIBLE);
            // activity is the field inherited from DetailItemViewHolder.
            item.bindLayout(activity, parentView, "HOME", true, true);
            i++;
        }
    }

    @Override
    public void populate(DetailItemModel detailItemModel) {
        // The cast assumes the model is a RecommendedShopItemModel; any other DetailItemModel
        // throws ClassCastException.
        ShopItem shopItem = ((RecommendedShopItemModel)detailItemModel).shopItem;
        setData(shopItem);
    }
}
