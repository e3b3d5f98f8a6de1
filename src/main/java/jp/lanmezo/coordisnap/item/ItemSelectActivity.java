/*
 * Lets the user build a list of coordinate items and hands it back to the launching screen as JSON
 * under EXTRA_SELECT_ITEM_LIST. The starting selection comes from the intent and is shown as
 * thumbnails in a horizontal strip, while an ItemSelectionGridFragment shows items filtered by the
 * category chosen in a spinner. Thumbnail views carry their item's id as the view id, which lets
 * onDeleteItem find them again. Category counts are fetched asynchronously, and the callback
 * writes them into categoryInfo, which the spinner adapter reads by reference. Done returns
 * selectItems with RESULT_OK.
 */
package jp.lanmezo.coordisnap.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.EditDialogActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.api.ApiCallback;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.CategoryItemInformation;
import jp.lanmezo.coordisnap.model.data.CategoryItemInformationWrapper;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemWrapper;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.recyclerview.fragment.ItemSelectionGridFragment;
import jp.lanmezo.coordisnap.upload.UpLoadItemActivity;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.ItemDetailDialogFragment;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import retrofit.client.Response;

public class ItemSelectActivity extends EditDialogActivity implements OnItemClickListener {

  /**
   * Request code for startActivityForResult, so callers can match the result to this screen.
   */
  public static final int ITEM_SELECT = 1000;

  /**
   * Key for both the incoming extra and the result extra; its value is a JSON
   * CoordinateItemWrapper.
   */
  public static final String EXTRA_SELECT_ITEM_LIST = "select_item_list";

  public List<CoordinateItem> selectItems;

  private ItemSelectionGridFragment fragment;

  /**
   * Spinner rows in order: index 0 is the synthetic "all" entry with id 0, then the main
   * categories in response order, so a spinner position indexes this list directly.
   */
  private List<CategoryItemInformation> categoryInfo;

  private Spinner selectMainCategorySpinner;

  private LinearLayout selectItemLayout;

  private LinearLayout selectItemNotificationLayout;
  private HorizontalScrollView itemHorizontalScrollView;

  /**
   * With a null list no extra is put, and onCreate then starts from an empty selection.
   */
  public static void startItemSelectActivity(Activity activity, List<CoordinateItem> selectedItems) {
    Intent intent = new Intent(activity, ItemSelectActivity.class);
    if (selectedItems != null) {
      CoordinateItemWrapper wrapper = new CoordinateItemWrapper();
      wrapper.items = selectedItems;

      Bundle bundle = new Bundle();
      bundle.putString(EXTRA_SELECT_ITEM_LIST, GsonUtil.toJSON(wrapper));
      intent.putExtras(bundle);
    }
    activity.startActivityForResult(intent, ITEM_SELECT);
  }

  /**
   * Only adds a thumbnail; selectItems is not changed here.
   */
  @Override public void onAddItem(CoordinateItem item) {
    createAndAddItemImage(item);
  }

  @Override public void onDeleteItem(CoordinateItem item) {
    // Thumbnails are matched by view id, which createAndAddItemImage sets to the item id.
    for (int i = 0; i < selectItemLayout.getChildCount(); i++) {
      View view = selectItemLayout.getChildAt(i);
      if (view instanceof FrameLayout && view.getId() == item.id) {
        selectItemLayout.removeView(view);
        selectNotificationVisible(selectItemLayout.getChildCount() == 0);
      }
    }
  }

  /**
   * Each finished fetch requests the counts again; CategoryCountApiClient then refreshes the
   * existing spinner adapter instead of creating a new one.
   */
  @Override public void onFetchFinish() {
    fetchCategoryInfo();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.item_select);
    setToolbarBar();

    itemHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.item_select_scroll_view);

    // A missing extra leaves the empty list; otherwise the list decoded from JSON replaces it.
    String selectItemString = getIntent().getStringExtra(EXTRA_SELECT_ITEM_LIST);
    selectItems = new ArrayList<>();
    if (selectItemString != null) {
      selectItems = GsonUtil.fromJSON(selectItemString, CoordinateItemWrapper.class).items;
    }

    selectItemLayout = (LinearLayout) findViewById(R.id.select_item_scroll_layout);
    selectItemNotificationLayout = (LinearLayout) findViewById(R.id.select_item_notification);
    // This has to run after the strip, the hint and the scroll view are looked up, because
    // createAndAddItemImage uses all three.
    for (CoordinateItem item : selectItems) {
      createAndAddItemImage(item);
    }

    fragment = new ItemSelectionGridFragment();
    getSupportFragmentManager().beginTransaction().add(R.id.item_list_fragment, fragment, null).commit();

    // The list must exist before the fetch starts, since the async callback clears and fills it.
    categoryInfo = new ArrayList<>();
    fetchCategoryInfo();

    selectMainCategorySpinner = (Spinner) findViewById(R.id.main_category_spinner);
    selectMainCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 passes id 0, the "all" entry.
        fragment.setSelectedCategoryId(categoryInfo.get(position).id);
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.action_button);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The upload screen is started through the grid fragment with request code 100.
        UpLoadItemActivity.startItemUpLoadActivity(fragment, 100,
            UpLoadItemActivity.FromWhere.COORDI_COORDI_POST);
      }
    });
  }

  public void selectNotificationVisible(boolean visible) {
    // INVISIBLE keeps the hint's space in the layout, so surrounding views do not shift when it
    // toggles.
    int visibility = visible ? View.VISIBLE : View.INVISIBLE;
    selectItemNotificationLayout.setVisibility(visibility);
  }

  public void fetchCategoryInfo() {
    // Asynchronous; the result arrives in CategoryCountApiClient.success. This call needs
    // LoginUser.getUserInfo() to return a user.
    ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class).userItemmainCategoriesCount(LoginUser.getUserInfo().user.userId, new CategoryCountApiClient());
  }

  private void createAndAddItemImage(final CoordinateItem item) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.selected_item, null);
    final ImageView imageView = (ImageView) layout.findViewById(R.id.select_item_image);
    // The view id is the key that onDeleteItem uses to find this thumbnail.
    layout.setId(item.id);
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Deselecting removes the thumbnail and the list entry, updates the hint, and asks the
        // fragment to refresh its grid.
        ItemDetailDialogFragment dialog = new ItemDetailDialogFragment(item, new ItemDetailDialogFragment.OnDeselectListener() {
          @Override public void onClick() {
            selectItemLayout.removeView(layout);
            removeSelectItem(item);
            selectNotificationVisible(selectItemLayout.getChildCount() == 0);
            fragment.changeData();
          }
        }, null);

        dialog.show(getFragmentManager(), "");
      }
    });

    // Without a thumbnail, the item's subcategory is looked up to reach its main category, whose
    // image is shown instead.
    if (item.thumbnail != null) {
      ImageLoader.loadImage(this, imageView, item.thumbnail.middle.url);
    } else {
      ItemSubCategory itemSubCategory = PropertiesInfo.getItemSubCategory(item.itemSubCategoryId);
      ItemCategory itemCategory = PropertiesInfo.getItemCategory(itemSubCategory.itemMainCategoryId);
      ImageLoader.loadImage(this, imageView, itemCategory.image);
    }
    selectItemLayout.addView(layout);
    // Scrolls to the end so the newly appended thumbnail is visible.
    itemHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
    // Any added thumbnail means the selection is non-empty, so the hint is hidden.
    selectNotificationVisible(false);
  }

  private void setToolbarBar() {
    Toolbar toolbar = ToolbarInitializeHelper.initialize(this, getString(R.string.select_item));

    // If no toolbar is returned, no action bar or up button is set up.
    if (toolbar != null) {
      toolbar.inflateMenu(R.menu.toolbar_item_upload);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.toolbar_item_upload, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.action_done:
        // Done wraps the current selection the same way the launcher does and returns it with
        // RESULT_OK.
        CoordinateItemWrapper wrapper = new CoordinateItemWrapper();
        wrapper.items = selectItems;
        Intent intent_ret = new Intent();
        intent_ret.putExtra(EXTRA_SELECT_ITEM_LIST, GsonUtil.toJSON(wrapper));
        setResult(RESULT_OK, intent_ret);
        finish();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void removeSelectItem(CoordinateItem item) {
    // Removes only the first entry whose id matches; comparison is by id, not object identity.
    for (int i = 0; i < selectItems.size(); i++) {
      CoordinateItem selectItem = selectItems.get(i);
      if (selectItem.id == item.id) {
        selectItems.remove(i);
        // The caller has already removed the thumbnail, so the child count reflects the new state.
        selectNotificationVisible(selectItemLayout.getChildCount() == 0);
        break;
      }
    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // With a non-empty selection, back shows a discard confirmation and super is not called, so
    // the default handling does not run; an empty selection falls through to super.
    if (keyCode == KeyEvent.KEYCODE_BACK && selectItems.size() != 0) {
      ViewUtils.backButtonFinishConfirm(this, getString(R.string.edit_cancel_notification));
      return false;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  /**
   * Fills categoryInfo from the main-category count response and binds or refreshes the spinner.
   */
  private class CategoryCountApiClient extends ApiCallback<CategoryItemInformationWrapper> {

    @Override public void success(CategoryItemInformationWrapper categoryItemInformationWrapper, Response response) {
      // A null wrapper or category list leaves the previous entries and the spinner as they were.
      if (categoryItemInformationWrapper != null && categoryItemInformationWrapper.itemMainCategories != null) {
        categoryInfo.clear();
        int itemAllCount = 0;
        //カテゴリーセレクトボックス用
        for (CategoryItemInformation info : categoryItemInformationWrapper.itemMainCategories) {
          categoryInfo.add(new CategoryItemInformation(info.name, info.id, info.count));
          // For counts 3 and 5 the total is 8, so the list becomes [all (8), first (3), second
          // (5)].
          itemAllCount += info.count;
        }
        //すべての件数を追加
        CategoryItemInformation allSelectItem = new CategoryItemInformation(getString(R.string.selection_all), 0, itemAllCount);
        categoryInfo.add(0, allSelectItem);
        // The adapter over the shared categoryInfo list is set once; later fetches refresh it in place.
        if (selectMainCategorySpinner.getAdapter() == null) {
          selectMainCategorySpinner.setAdapter(new CategorySpinnerAdapter(ItemSelectActivity.this, categoryInfo));
        } else {
          ((BaseAdapter) selectMainCategorySpinner.getAdapter()).notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Holds the same list object as categoryInfo, so notifyDataSetChanged shows entries the callback
   * rewrote in place.
   */
  private class CategorySpinnerAdapter extends BaseAdapter {

    private final Context context;

    private final List<CategoryItemInformation> categories;

    private CategorySpinnerAdapter(Context context, List<CategoryItemInformation> categories) {
      this.context = context;
      this.categories = categories;
    }

    @Override public int getCount() {
      return categories.size();
    }

    @Override public Object getItem(int position) {
      return categories.get(position);
    }

    @Override public long getItemId(int position) {
      // Every id is 0; the selection listener uses the position, not this id.
      return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.category_spinner_selected_item, null);
        // Only the closed spinner view shows the triangle; the dropdown rows have none.
        convertView.findViewById(R.id.spinner_triangle).setVisibility(View.VISIBLE);
      }
      TextView textView = ((TextView) convertView.findViewById(R.id.category_name));
      // Label is the name followed by the count in parentheses, e.g. name A with count 3 shows "A
      // (3)".
      textView.setText(categories.get(position).name + " (" + categories.get(position).count + ")");

      return convertView;
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {

      if (convertView == null) {
        // Recycled dropdown rows are reused as they are; only their text is rewritten below.
        convertView = LayoutInflater.from(context).inflate(R.layout.category_spinner_dropdown_item, null);
      }

      TextView textView = ((TextView) convertView.findViewById(R.id.category_name));
      textView.setText(categories.get(position).name + " (" + categories.get(position).count + ")");

      return convertView;
    }
  }
}
