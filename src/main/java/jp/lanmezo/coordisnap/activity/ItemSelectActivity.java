/*
 * An activity for building a list of selected items. It reads any earlier selection from the
 * launching intent as JSON, shows each item as a thumbnail in a horizontal strip, and returns the
 * list as JSON when the action-bar button is pressed. A SelectListItemFragment shows the browsable
 * item list and calls back through OnAddItem, OnDeleteItem and OnFetchFinish. A spinner filters
 * that list by main category; its entries and counts come from an API call, with an "all" entry
 * (id 0, summed count) placed first. Each thumbnail's view id equals its item id, and removal
 * relies on that.
 */
package jp.lanmezo.coordisnap.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.item.SelectListItemFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.JsonObject;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.ItemDetailDialogFragment;
import jp.lanmezo.coordisnap.view.DialogDismisser;

public class ItemSelectActivity extends EditDialogActivity implements
		SelectListItemFragment.OnItemClickListener {
	private HorizontalScrollView itemHorizontalScrollView;
	/**
	 * Extra key for both the incoming selection and the result, holding a CoordinateItemWrapper
	 * serialized to JSON.
	 */
	public static final String EXTRA_SELECT_ITEM_LIST = "select_item_list";

	/**
	 * Request code passed to startActivityForResult, so the caller's onActivityResult can tell
	 * this result apart.
	 */
	public static final int ITEM_SELECT = 1000;
	/**
	 * The current selection. It starts empty or as the list decoded from the intent, and the done
	 * button returns it.
	 */
	public List<CoordinateItem> selectItems;

	private LinearLayout selectItemLayout;
	private SelectListItemFragment fragment;
	private LinearLayout selectItemNotificationLayout;
	private Spinner selectMainCategorySpinner;
	/**
	 * Spinner entries, shared by reference with CategorySpinnerAdapter. After each successful
	 * fetch, index 0 is the "all" entry, so spinner positions index straight into it.
	 */
	private List<CategoryItemInformation> categoryInfo;
	private ViewGroup actionBarView;

	/**
	 * With a null list no extra is added, and onCreate then starts with an empty selection.
	 */
	public static void startItemSelectActivity(Activity activity,
			List<CoordinateItem> selectedItems) {
		Intent intent = new Intent(activity, ItemSelectActivity.class);
		if (selectedItems != null) {
			CoordinateItemWrapper wrapper = new CoordinateItemWrapper();
			wrapper.items = selectedItems;
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_SELECT_ITEM_LIST,
					GsonUtil.toJSON(wrapper));

			intent.putExtras(bundle);
		}
		activity.startActivityForResult(intent, ITEM_SELECT);

	}

	@Override
	protected int getTitleResource() {
		// No title resource; setActionBar sets the action-bar title from R.string.select_item
		// instead.
		return 0;
	}

	@Override
	public void OnAddItem(CoordinateItem item) {
		createAndAddItemImage(item);
	}

	@Override
	public void OnDeleteItem(CoordinateItem item) {
		// Matches the FrameLayout whose id was set to the item id in createAndAddItemImage. The
		// empty-strip notification returns once the last thumbnail is gone.
		for (int i = 0; i < selectItemLayout.getChildCount(); i++) {
			View view = selectItemLayout.getChildAt(i);
			if (view instanceof FrameLayout && view.getId() == item.id) {
				selectItemLayout.removeView(view);
				selectNotificationVisible(selectItemLayout.getChildCount() == 0);
			}
		}
	}

	@Override
	public void OnFetchFinish() {
		// Re-requests category counts each time the fragment finishes fetching, so the spinner
		// labels follow the list.
		fetchCategoryInfo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_select);
		itemHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.item_select_scroll_view);
		String selectItemString = getIntent().getStringExtra(
				EXTRA_SELECT_ITEM_LIST);

		selectItems = new ArrayList<CoordinateItem>();
		// A missing extra leaves the empty list in place; otherwise the decoded list replaces it.
		if (selectItemString != null) {
			selectItems = GsonUtil.fromJSON(selectItemString,
					CoordinateItemWrapper.class).items;
		}
		selectItemLayout = (LinearLayout) findViewById(R.id.select_item_scroll_layout);
		selectItemNotificationLayout = (LinearLayout) findViewById(R.id.select_item_notification);

		// Thumbnails for the incoming selection are built before the fragment and spinner are set
		// up.
		for (CoordinateItem item : selectItems) {
			createAndAddItemImage(item);
		}

		fragment = new SelectListItemFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.item_list_fragment, fragment, null).commit();

		// Must exist before the response arrives, because onSuccess clears and refills this same
		// list.
		categoryInfo = new ArrayList<CategoryItemInformation>();
		fetchCategoryInfo();
		selectMainCategorySpinner = (Spinner) findViewById(R.id.main_category_spinner);
		selectMainCategorySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// The position indexes categoryInfo directly, so position 0 selects id 0, the
					// "all" entry. fetch(true) then reloads the fragment's list for that category.
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						fragment.setSelectedCategoryId(categoryInfo
								.get(position).id);
						fragment.fetch(true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * INVISIBLE rather than GONE, so the notification keeps its space in the layout while hidden.
	 */
	public void selectNotificationVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		selectItemNotificationLayout.setVisibility(visibility);
	}

	/**
	 * Builds the path from the logged-in user's id; for example, id 42 gives
	 * "/user/item-main-categories-count/42". The response is handled in
	 * CategoryCountApiClient.onSuccess.
	 */
	public void fetchCategoryInfo() {
		new CategoryCountApiClient()
				.get("/user/item-main-categories-count/"
						+ Long.toString(LoginUser.getUserInfo().user.userId),
						CategoryItemInformationWrapper.class);
	}

	private void createAndAddItemImage(final CoordinateItem item) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final FrameLayout layout = (FrameLayout) inflater.inflate(
				R.layout.selected_item, null);
		ImageView imageView = (ImageView) layout
				.findViewById(R.id.select_item_image);
		// OnDeleteItem finds this view by this id.
		layout.setId(item.id);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deselecting from the detail dialog removes the thumbnail, removes the item from
				// selectItems, updates the notification, then calls changeData so the fragment
				// reflects the change.
				ItemDetailDialogFragment dialog = new ItemDetailDialogFragment(
						item, new ItemDetailDialogFragment.OnDeselectListener() {
							@Override
							public void onClick() {
								selectItemLayout.removeView(layout);
								removeSelectItem(item);
								selectNotificationVisible(selectItemLayout
										.getChildCount() == 0);
								fragment.changeData();
							}
						}, null);
				dialog.show(getFragmentManager(), "");
			}
		});

		// Without a thumbnail, the main category's image is used. It is found through the item's
		// subcategory, whose itemMainCategoryId gives the category.
		if (item.thumbnail != null) {
			ImageLoader.loadImage(this, imageView, item.thumbnail.middle.url);
		} else {
			ItemSubCategory subCategory = PropertiesInfo
					.getItemSubCategory(item.itemSubCategoryId);
			ItemCategory category = PropertiesInfo
					.getItemCategory(subCategory.itemMainCategoryId);
			ImageLoader.loadImage(this, imageView, category.image);
		}

		selectItemLayout.addView(layout);
		// Scrolls to the end so the newly appended thumbnail is in view.
		itemHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);

		// The strip now holds at least one thumbnail, so the notification is hidden.
		selectNotificationVisible(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. The custom view is inflated only once, but it is reattached to the
		// action bar each time.
		setActionBar();
	}

	private void setActionBar() {

		// The null check keeps the bar setup and done-button listener from being created again on
		// later resumes.
		if (actionBarView == null) {
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setIcon(null);
			getActionBar().setDisplayUseLogoEnabled(false);
			getActionBar().setTitle(getResources().getString(R.string.select_item));
			actionBarView = (ViewGroup) LayoutInflater.from(this).inflate(
					R.layout.menu_right_text_button, null);

			final Button doneButton = (Button) actionBarView
					.findViewById(R.id.right_text_button);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns the current selectItems as JSON under the same key used for input,
					// with RESULT_OK.
					CoordinateItemWrapper wrapper = new CoordinateItemWrapper();
					wrapper.items = selectItems;

					Intent intent_ret = new Intent();
					intent_ret.putExtra(EXTRA_SELECT_ITEM_LIST,
							GsonUtil.toJSON(wrapper));
					setResult(RESULT_OK, intent_ret);
					finish();

				}
			});

		}

		// Places the custom view at the right edge, vertically centred, at its natural size.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		getActionBar().setCustomView(actionBarView, lp);

	}

	private void removeSelectItem(CoordinateItem item) {
		// Compares by id, not by reference, and stops at the first match.
		for (int i = 0; i < selectItems.size(); i++) {
			CoordinateItem selectItem = selectItems.get(i);
			if (selectItem.id == item.id) {
				selectItems.remove(i);
				selectNotificationVisible(selectItemLayout.getChildCount() == 0);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// With a non-empty selection, the back key does not reach super, so the activity stays
		// open. "Yes" calls finish without setting a result; "No" only dismisses the dialog. With
		// an empty selection, default back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectItems.size() != 0) {
			String message = getString(R.string.edit_cancel_notification);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			builder.setNegativeButton(R.string.no, new DialogDismisser());
			builder.show();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Holds the same list object as categoryInfo, so notifyDataSetChanged after a refill shows the
	 * new entries.
	 */
	private class CategorySpinnerAdapter extends BaseAdapter {
		private Context context;
		private List<CategoryItemInformation> categories;

		private CategorySpinnerAdapter(Context context,
				List<CategoryItemInformation> categories) {
			this.context = context;
			this.categories = categories;
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every entry reports id 0; the selection listener uses the position, not this id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The triangle indicator is shown only on the collapsed spinner view, not on drop-down
			// rows.
			if (convertView == null) {
				convertView =
						LayoutInflater.from(context).inflate(R.layout.category_spinner_selected_item, null);
				convertView.findViewById(R.id.spinner_triangle).setVisibility(
						View.VISIBLE);
			}

			((TextView) convertView.findViewById(R.id.category_name))
					.setText(categories.get(position).name + " (" +categories.get(position).count + ")");

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView =
						LayoutInflater.from(context).inflate(R.layout.category_spinner_dropdown_item, null);
			}

			((TextView) convertView.findViewById(R.id.category_name))
					.setText(categories.get(position).name + " ("+categories.get(position).count + ")");

			return convertView;
		}
	}

	private class CategoryCountApiClient extends
			APITypedClient<CategoryItemInformationWrapper> {

		@Override
		public void onSuccess(
				CategoryItemInformationWrapper itemInformationWrapper) {
			// A null response or missing array leaves the current entries untouched. Otherwise the
			// list is rebuilt and the counts summed; for example, counts 3 and 5 give an "all"
			// entry of 8 inserted at index 0.
			if (itemInformationWrapper != null
					&& itemInformationWrapper.itemMainCategories != null) {
				categoryInfo.clear();
				int itemAllCount = 0;
				for (CategoryItemInformation category : itemInformationWrapper.itemMainCategories) {
					categoryInfo.add(new CategoryItemInformation(
							category.name, category.id, category.count));
					itemAllCount = itemAllCount + category.count;
				}
				CategoryItemInformation allSelectItem = new CategoryItemInformation(
						ItemSelectActivity.this.getString(R.string.selection_all), 0, itemAllCount);
				categoryInfo.add(0, allSelectItem);
				// The first successful response creates the adapter; later ones only notify it,
				// since it holds the same list.
				if (selectMainCategorySpinner.getAdapter() == null) {
					selectMainCategorySpinner
							.setAdapter(new CategorySpinnerAdapter(
									ItemSelectActivity.this, categoryInfo));
				} else {
					((BaseAdapter) selectMainCategorySpinner.getAdapter())
							.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Shape of the count response: an itemMainCategories array of entries with name, id and count.
	 */
	private class CategoryItemInformationWrapper extends JsonObject {
		public List<CategoryItemInformation> itemMainCategories;
	}

	/**
	 * Adds a count to ItemCategory; the constructor reuses id for the main category id, with 0 for
	 * "all".
	 */
	private class CategoryItemInformation extends ItemCategory {
		public int count;

		private CategoryItemInformation(String name, int mainCategoryId, int count){
			this.name = name;
			id = mainCategoryId;
			this.count = count;
		}
	}
}
