/*
 * Shows the main item categories as an image grid, then a single-choice dialog of the tapped
 * category's subcategories, and returns the pick to the caller as JSON SelectCategoryInfo. A
 * caller may pass an earlier selection, which marks its main category in the grid and pre-checks
 * its subcategory row. A flag adds an extra first row in the dialog that selects the whole main
 * category. The grid, the dialog and the result all index into
 * PropertiesInfo.instance.itemCategories, so that list must stay the same while the screen is
 * open.
 */
package jp.lanmezo.coordisnap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.SelectCategoryInfo;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.SquareWidthImageView;

public class SelectCategoryActivity extends StandardFragmentBaseActivity {

    // カテゴリー
    public static final String INTENT_EXTRA_CATEGORY_INFO = "category_info";

    // 「こだわらない」選択肢を表示するかどうかのフラグ
    public static final String EXTRA_SHOW_NO_CHOICE = "show_no_choice";

    /**
     * When true, the dialog gains an extra first row, which shifts every subcategory row down by
     * one.
     */
    private boolean showNoChoice;

    /**
     * Replaced in onCreate by whatever fromJSON returns; the code treats null as "nothing selected
     * yet".
     */
    private SelectCategoryInfo categoryInfo = new SelectCategoryInfo();

    public static void startChooseCategoryActivity(Activity activity, int requestCode, boolean valueShowNoChoice) {
        // Overload with no earlier selection, so nothing is pre-marked.
        startChooseCategoryActivity(activity, requestCode, valueShowNoChoice, null);
    }

    public static void startChooseCategoryActivity(Activity activity, int requestCode, boolean valueShowNoChoice,
            SelectCategoryInfo selectCategoryInfo) {
        Intent intent = new Intent(activity, SelectCategoryActivity.class);

        Bundle data = getIntent(valueShowNoChoice, selectCategoryInfo);
        intent.putExtras(data);

        activity.startActivityForResult(intent, requestCode);
    }

    public static void startChooseCategoryActivity(Fragment caller, int requestCode, boolean valueShowNoChoice) {
        startChooseCategoryActivity(caller, requestCode, valueShowNoChoice, null);
    }

    public static void startChooseCategoryActivity(Fragment caller, int requestCode, boolean valueShowNoChoice,
            SelectCategoryInfo selectCategoryInfo) {

        Intent intent = new Intent(caller.getActivity(), SelectCategoryActivity.class);

        Bundle bundle = getIntent(valueShowNoChoice, selectCategoryInfo);

        intent.putExtras(bundle);

        caller.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the extras for the launch; the category key is left absent when there is no
     * selection. The same key carries the result, so a caller can pass a returned selection back
     * in to preselect it.
     */
    public static Bundle getIntent(boolean valueShowNoChoice, SelectCategoryInfo selectCategoryInfo) {
        Bundle data = new Bundle();
        data.putBoolean(EXTRA_SHOW_NO_CHOICE, valueShowNoChoice);
        if (selectCategoryInfo != null) {
            data.putString(INTENT_EXTRA_CATEGORY_INFO, GsonUtil.toJSON(selectCategoryInfo));
        }

        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showNoChoice = getIntent().getBooleanExtra(EXTRA_SHOW_NO_CHOICE, false);
        categoryInfo = GsonUtil.fromJSON(getIntent().getStringExtra(INTENT_EXTRA_CATEGORY_INFO), SelectCategoryInfo.class);
        setContentView(R.layout.choose_main_category_grid);
        GridView grid = (GridView) findViewById(R.id.main_category_grid);
        grid.setAdapter(new MyAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is also the index into itemCategories, because the adapter is
                // backed by that list.
                showSubcategoryList(position);
            }
        });
        //アクションバーに戻るを設置
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setIcon(R.drawable.icon_menu_popular);
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setTitle(getResources().getString(R.string.select_category));
    }


    /*
     * サブカテゴリー一覧を表示
     */
    private void showSubcategoryList(int position) {
        // position must be a valid index into itemCategories; it comes straight from the grid tap.
        final ItemCategory mainCategory = PropertiesInfo.instance.itemCategories.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mainCategory.name);

        final List<ItemSubCategory> subCategoryTmpList = new ArrayList<ItemSubCategory>();
        List<String> subCategoryStringList = new ArrayList<String>();

        // 「こだわらない」項目表示
        if (showNoChoice) {
            subCategoryStringList.add(getString(R.string.selection_all));
            // A blank placeholder keeps subCategoryTmpList aligned with the row labels, so the
            // dialog's which index addresses both lists.
            subCategoryTmpList.add(new ItemSubCategory());
        }
        // -1 leaves every row of the single-choice dialog unchecked.
        int setSelectPosition = -1;
        for (int i = 0; i < mainCategory.itemSubCategories.size(); i++) {
            ItemSubCategory subCategory = mainCategory.itemSubCategories.get(i);
            subCategoryStringList.add(subCategory.name);
            subCategoryTmpList.add(subCategory);

            if ((categoryInfo != null) && (categoryInfo.hasSubCategory())
                    && (categoryInfo.subCategory.id == subCategory.id)) {
                if (showNoChoice) {
                    // Accounts for the extra first row. Example: with the flag on, the second
                    // subcategory (i = 1) is row 2.
                    setSelectPosition = i + 1;
                } else {
                    setSelectPosition = i;
                }
            }
        }

        // The "no preference" row is checked when this main category itself was selected.
        if ((setSelectPosition == -1) && showNoChoice && (categoryInfo != null) && !categoryInfo.hasSubCategory()
                && (categoryInfo.getMainCategoryId() == mainCategory.id)) {
            // With nothing matched, this category's extra row is checked when the earlier
            // selection was the main category without a subcategory.
            setSelectPosition = 0;
        }

        // 選択値が設定されてない場合はすべての選択を外す
        if ((setSelectPosition == 0) && (categoryInfo == null)) {
            setSelectPosition = -1;
        }

        // The labels array and subCategoryTmpList were filled in the same order, so which maps
        // directly onto the list.
        builder.setSingleChoiceItems(subCategoryStringList.toArray(new String[0]), setSelectPosition, new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the activity finishes.
                dialog.dismiss();
                // Row 0 with the flag on returns the main category itself; any other row returns
                // that subcategory.
                if (showNoChoice == true && which == 0) {
                    doFinish(mainCategory);
                } else {
                    doFinish(subCategoryTmpList.get(which));
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
     * タップで完了設定
     */
    private void doFinish(ItemSubCategory subCategory) {
        Intent i = new Intent();
        // The result carries only the subcategory, with the main category left null.
        i.putExtra(INTENT_EXTRA_CATEGORY_INFO, GsonUtil.toJSON(new SelectCategoryInfo(null,
                subCategory)));
        setResult(RESULT_OK, i);
        finish();
    }

    private void doFinish(ItemCategory category) {
        Intent i = new Intent();
        // The result carries only the main category, with no subcategory.
        i.putExtra(INTENT_EXTRA_CATEGORY_INFO, GsonUtil.toJSON(new SelectCategoryInfo(category,
                null)));
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * grid cell用のアダプタ
     */
    private class MyAdapter extends ArrayAdapter<ItemCategory> {

        private MyAdapter() {
            // Backed by the same catalogue list that showSubcategoryList indexes.
            super(SelectCategoryActivity.this, 0, PropertiesInfo.instance.itemCategories);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;
            // A recycled cell is reused; otherwise a new cell is inflated.
            if (cell == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE);
                cell = inflater.inflate(R.layout.main_category_grid_cell, null);
            }
            SquareWidthImageView img = (SquareWidthImageView) cell.findViewById(R.id.main_category_image);
            ItemCategory category = PropertiesInfo.instance.itemCategories.get(position);
            ImageLoader.loadImage(SelectCategoryActivity.this, img, category.image);
            TextView text = (TextView) cell.findViewById(R.id.main_category_text);
            text.setText(PropertiesInfo.instance.itemCategories.get(position).name);

            SquareWidthImageView imgChoiced = (SquareWidthImageView) cell.findViewById(R.id.category_check_image);

            // The check mark shows on the cell whose id matches the earlier selection; the else
            // branch resets recycled cells, and INVISIBLE keeps the mark's space so the cells keep
            // the same layout.
            if ((categoryInfo != null) && (category.id == categoryInfo.getMainCategoryId())) {
                imgChoiced.setVisibility(View.VISIBLE);
            } else {
                imgChoiced.setVisibility(View.INVISIBLE);
            }
            return cell;
        }
    }
}
