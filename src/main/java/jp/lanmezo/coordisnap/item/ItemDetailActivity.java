/*
 * Shows one item's details. Callers put the item into the launching intent as JSON and start this
 * screen for a result with REQUEST_CODE. onCreate reads the JSON back, sets the toolbar title and
 * adds an ItemDetailFragment that carries the same item and shop flag.
 */
package jp.lanmezo.coordisnap.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

public class ItemDetailActivity extends AppCompatActivity {
	public static final String IS_SHOP_ITEM = "is_shop_item";
	private static final String ITEM_KEY = "item_json";
	private static final String ITEM_DETAIL = "item_detail";
	public static final int REQUEST_CODE = 1210;

	/**
	 * Treats the item as not a shop item, so the fragment uses the plain header layout.
	 */
	public static void startActivity(Activity activity, CoordinateItem item) {
		startActivity(activity, item, false);
	}

	public static void startActivity(Activity activity, CoordinateItem item, boolean isShopItem) {
		Bundle bundle = new Bundle();
		bundle.putString(ITEM_KEY, GsonUtil.toJSON(item));
		bundle.putBoolean(IS_SHOP_ITEM, isShopItem);

		Intent push = new Intent(activity, ItemDetailActivity.class);
		push.putExtras(bundle);

		// Started for a result so that the caller's onActivityResult, matched on REQUEST_CODE,
		// receives what ItemDetailFragment passes to setResult after an edit or a deletion.
		activity.startActivityForResult(push, REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GAHelper.sendView(this.getClass().getSimpleName());

		setContentView(R.layout.base_frame);
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ITEM_KEY)) {
			String itemJson = getIntent().getExtras().getString(ITEM_KEY, "");
			// With empty JSON, only the bare frame is shown, with no toolbar title and no
			// fragment.
			if (StringUtils.isEmpty(itemJson)) {
				return;
			}
			boolean isShopItem = getIntent().getExtras().getBoolean(IS_SHOP_ITEM, false);

			CoordinateItem item = GsonUtil.fromJSON(itemJson, CoordinateItem.class);
			// An empty title falls back to the sub-category name; for example, title "" shows
			// getItemSubCategoryName() instead.
			String title = StringUtils.isNotEmpty(item.title) ? item.title : item.getItemSubCategoryName();
			ToolbarInitializeHelper.initialize(this, title);

			// After recreation the fragment manager restores the tagged fragment, so adding it
			// again would stack a second copy.
			if (getSupportFragmentManager().findFragmentByTag(ITEM_DETAIL) == null) {
				ItemDetailFragment itemDetailFragment = ItemDetailFragment.newInstance(item, isShopItem);
				getSupportFragmentManager().beginTransaction().add(R.id.content_frame, itemDetailFragment, ITEM_DETAIL)
						.commit();
			}
		}

	}
}
