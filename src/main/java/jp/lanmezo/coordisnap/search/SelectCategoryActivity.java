/*
 * Lets the user pick an item category: a grid of main categories, then a single-choice dialog of
 * that category's subcategories, with the choice returned as JSON in the result intent. Callers
 * start it through startChooseCategoryActivity, which packs the show-all flag and an optional
 * current selection into extras with getIntent. onCreate reads them back, and categoryInfo then
 * drives the grid check marks and the dialog's preselected row. Grid positions, dialog rows and
 * doFinish all index the same PropertiesInfo.instance.itemCategories list, so a tapped position
 * maps directly to a category.
 */
package jp.lanmezo.coordisnap.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.data.ItemCategory;
import jp.lanmezo.coordisnap.model.data.ItemSubCategory;
import jp.lanmezo.coordisnap.model.data.SelectCategoryInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.view.SquareWidthImageView;

public class SelectCategoryActivity extends AppCompatActivity {

    /**
     * Key for the current selection passed in, and also the key under which the chosen category
     * comes back in the result intent.
     */
    public static final String INTENT_EXTRA_CATEGORY_INFO = "category_info";

    public static final String EXTRA_SHOW_NO_CHOICE = "show_no_choice";

    /**
     * Starts the picker with no current selection, so no grid cell or dialog row starts out
     * checked.
     */
    public static void startChooseCategoryActivity(Activity me, int request, boolean showNoChoice) {
        startChooseCategoryActivity(me, request, showNoChoice, null);
    }

    /**
     * The result reaches this activity's onActivityResult with the given request code.
     */
    public static void startChooseCategoryActivity(Activity me, int request, boolean showNoChoice, SelectCategoryInfo categoryInfo) {
        Intent intent = new Intent(me, SelectCategoryActivity.class);

        Bundle data = getIntent(showNoChoice, categoryInfo);

        intent.putExtras(data);
        me.startActivityForResult(intent, request);
    }

    public static void startChooseCategoryActivity(Fragment me, int request, boolean showNoChoice) {
        startChooseCategoryActivity(me, request, showNoChoice,null);
    }

    /**
     * Uses the fragment's own startActivityForResult so that the result is delivered to this
     * fragment's onActivityResult, not only to its activity.
     */
    public static void startChooseCategoryActivity(Fragment me, int request, boolean showNoChoice, SelectCategoryInfo categoryInfo) {
        Intent intent = new Intent(me.getActivity(), SelectCategoryActivity.class);

        Bundle bundle = getIntent(showNoChoice, categoryInfo);

        intent.putExtras(bundle);

        me.startActivityForResult(intent, request);
    }

    /**
     * Builds the extras Bundle, not an Intent. The show-all flag is always stored, but the
     * selection is stored only when non-null, serialized to a JSON string.
     */
    public static Bundle getIntent(boolean showNoChoice, SelectCategoryInfo categoryInfo) {
        Bundle data = new Bundle();
        data.putBoolean(EXTRA_SHOW_NO_CHOICE, showNoChoice);

        if(categoryInfo != null) {
            data.putString(INTENT_EXTRA_CATEGORY_INFO, GsonUtil.toJSON(categoryInfo));
        }

        return data;
    }

    /**
     * When true, the dialog gets an extra first row that selects the whole main category instead
     * of one subcategory.
     */
    private boolean showNoChoice;

    /**
     * 現在選択中のカテゴリ情報を保持する.
     * チェックマーク表示のために使用
     */
    private SelectCategoryInfo categoryInfo = new SelectCategoryInfo();

    /**
     * Both extras are read here, then the layout, toolbar and grid are set up in that order.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());

        showNoChoice = getIntent().getBooleanExtra(EXTRA_SHOW_NO_CHOICE, false);

        // Replaces the field's initial empty instance with whatever is decoded from the extra;
        // later code treats a null value as no current selection.
        categoryInfo = GsonUtil.fromJSON(getIntent().getStringExtra(INTENT_EXTRA_CATEGORY_INFO), SelectCategoryInfo.class);

        // The layout must be set before any findViewById call below can find the toolbar or grid.
        setContentView(R.layout.choose_main_category_grid);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        GridView gridView = (GridView) this.findViewById(R.id.main_category_grid);
        gridView.setAdapter(new MyAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSubcategoryList(position);
            }
        });

        // getSupportActionBar has a value only after setSupportActionBar above, so these calls
        // must stay after it.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        getSupportActionBar().setTitle(getResources().getString(R.string.select_category));
    }

    /**
     * Builds the dialog for the tapped main category. Display strings and subCategoryTmpList are
     * filled in step, so a dialog index always points at the matching subcategory.
     */
    private void showSubcategoryList(int position) {
        final ItemCategory mainCategory = PropertiesInfo.instance.itemCategories.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mainCategory.name);

        final List<ItemSubCategory> subCategoryTmpList = new ArrayList<>();//選択肢の位置に対応するサブカテゴリを保持しておく
        List<String> subCategoryStringList = new ArrayList<>();
        if(showNoChoice) {
            subCategoryStringList.add(getString(R.string.selection_all));
            // An empty placeholder keeps both lists aligned with the extra first row; the click
            // handler never passes index 0 to doFinish in this mode.
            subCategoryTmpList.add(new ItemSubCategory());
        }
        // -1 checks no row. It stays -1 unless a subcategory id or the main category matches the
        // current selection.
        int setSelectPosition = -1;
        for(int i = 0 ; i < mainCategory.itemSubCategories.size(); i++) {
            ItemSubCategory subCategory = mainCategory.itemSubCategories.get(i);
            subCategoryStringList.add(subCategory.name);
            subCategoryTmpList.add(subCategory);

            // Matches by id. For example, with showNoChoice true and a match at subcategory index
            // 2, row 3 is checked because row 0 is the all row.
            if(categoryInfo != null && categoryInfo.hasSubCategory() && categoryInfo.subCategory.id == subCategory.id) {
                if(showNoChoice) {
                    setSelectPosition = i + 1;//0番目には「すべて」の選択肢が入っているから
                }
                else {
                    setSelectPosition = i;
                }
            }
        }
        // The "all" row is checked when this main category itself is the selection.
        if(setSelectPosition == -1 && showNoChoice && categoryInfo != null && !categoryInfo.hasSubCategory()
                && categoryInfo.getMainCategoryId() == mainCategory.id) {
            setSelectPosition = 0;
        }
        // -1 makes setSingleChoiceItems check nothing.
        if(setSelectPosition == 0 && categoryInfo == null) {
            setSelectPosition = -1;//選択中のカテゴリが無いときは何も選択状態にしない
        }

        // which is the index of the tapped row and is shared by both lists.
        builder.setSingleChoiceItems(subCategoryStringList.toArray(new String[0]), setSelectPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Row 0 in show-all mode returns the main category itself rather than the empty
                // placeholder.
                if(showNoChoice && which == 0) {
                    doFinish(mainCategory);
                }
                else {
                    doFinish(subCategoryTmpList.get(which));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The result carries only the subcategory; the main category slot is null.
     */
    private void doFinish(ItemSubCategory subCategory) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_CATEGORY_INFO, GsonUtil.toJSON(new SelectCategoryInfo(null, subCategory)));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The result carries only the main category; the subcategory slot is null.
     */
    private void doFinish(ItemCategory category) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_CATEGORY_INFO, GsonUtil.toJSON(new SelectCategoryInfo(category, null)));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Backed by the shared category list, so the grid order matches the indexes used by
     * showSubcategoryList.
     */
    private class MyAdapter extends ArrayAdapter<ItemCategory> {

        private MyAdapter() {
            super(SelectCategoryActivity.this, 0, PropertiesInfo.instance.itemCategories);
        }

        /**
         * Views are recycled, so every field, including the check mark's visibility, is set on
         * each call rather than only on inflation.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.main_category_grid_cell, null);
            }

            SquareWidthImageView imageView = (SquareWidthImageView) convertView.findViewById(R.id.main_category_image);

            final ItemCategory category = PropertiesInfo.instance.itemCategories.get(position);
            ImageLoader.loadImage(SelectCategoryActivity.this, imageView, category.image);

            TextView brand = (TextView)convertView.findViewById(R.id.main_category_text);
            brand.setText(PropertiesInfo.instance.itemCategories.get(position).name);

            ImageView checkImage = (ImageView)convertView.findViewById(R.id.category_check_image);
            // Marks the cell whose id equals the selection's main category id. INVISIBLE keeps the
            // cell layout the same size as a checked cell.
            if(categoryInfo != null && category.id == categoryInfo.getMainCategoryId()) {
                checkImage.setVisibility(View.VISIBLE);
            }
            else {
                checkImage.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
