/*
 * Hosts the search form, choosing between an item-search fragment and a coordinate-search fragment
 * from intent extras. The static starters encode the choice: a boolean SEARCH_ITEM flag and,
 * optionally, the SearchOption as JSON. onCreate picks the toolbar title from the flag and keeps
 * the soft keyboard hidden. It then adds exactly one fragment under a tag, unless a fragment with
 * either tag is already present.
 */
package jp.lanmezo.coordisnap.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

public class SearchCoordinateFormActivity extends AppCompatActivity {

    /**
     * Same key string as in the results activity, so options passed back and forth parse the same
     * way.
     */
    private static final String SEARCH_OPTION_KEY = "search_option_json";
    /**
     * Only the presence of this extra is checked, never its boolean value.
     */
    private static final String SEARCH_ITEM = "search_item";

    public static final String SEARCH_SHOP_ITEM_FRAGMENT = "search_shop_item_fragment";

    private SearchOption searchOption;

    public static final String SEARCH_COORDI_INFO_FRAGMENT = "search_coordi_info_fragment";

    public static void startActivity(Activity activity){
        Intent intent = new Intent(activity, SearchCoordinateFormActivity.class);
        activity.startActivity(intent);
    }

    public static void startActivity(Activity activity, SearchOption searchOption){
        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_OPTION_KEY, GsonUtil.toJSON(searchOption));

        Intent intent = new Intent(activity, SearchCoordinateFormActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void startSearchShopItemActivity(Activity activity, SearchOption searchOption){
        Bundle bundle = new Bundle();
        bundle.putBoolean(SEARCH_ITEM, true);
        // A null option writes no JSON extra, so onCreate leaves searchOption null for the item
        // fragment.
        if (searchOption != null) {
            bundle.putString(SEARCH_OPTION_KEY, GsonUtil.toJSON(searchOption));
        }

        Intent intent = new Intent(activity, SearchCoordinateFormActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void startSearchShopItemActivity(Activity activity){
        startSearchShopItemActivity(activity, null);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(this.getClass().getSimpleName());

        setContentView(R.layout.base_frame);

        // The item-search flag selects the toolbar title; every other entry point gets the
        // coordinate-search title.
        if (getIntent().hasExtra(SEARCH_ITEM)){
            ToolbarInitializeHelper.initialize(this, getString(R.string.search_item_title));
        }
        else {
            ToolbarInitializeHelper.initialize(this, getString(R.string.coordi_search));
        }

        // Keeps the soft keyboard closed when the form opens, even if a field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Skips adding when a fragment with either tag already exists, for example
        // one restored after recreation.
        if (getSupportFragmentManager().findFragmentByTag(SEARCH_COORDI_INFO_FRAGMENT) == null
                && getSupportFragmentManager().findFragmentByTag(SEARCH_SHOP_ITEM_FRAGMENT) == null) {

            Fragment newFragment;


            // Item search: searchOption stays null when the JSON extra is missing or empty, and
            // that null is passed to the fragment.
            if (getIntent().hasExtra(SEARCH_ITEM)){
                if (getIntent().hasExtra(SEARCH_OPTION_KEY)){
                    String json = getIntent().getStringExtra(SEARCH_OPTION_KEY);
                    if (StringUtils.isNotEmpty(json)) {
                        searchOption = GsonUtil.fromJSON(json, SearchOption.class);
                    }
                }

                newFragment = SearchShopItemFragment.newInstance(searchOption);
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, newFragment, SEARCH_SHOP_ITEM_FRAGMENT).commit();

            } else if (getIntent().hasExtra(SEARCH_OPTION_KEY)) {

                String json = getIntent().getStringExtra(SEARCH_OPTION_KEY);
                if (StringUtils.isNotEmpty(json)) {
                    searchOption = GsonUtil.fromJSON(json, SearchOption.class);
                }

                newFragment = SearchCoordiInformationFragment.searchWith(searchOption);
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, newFragment, SEARCH_COORDI_INFO_FRAGMENT).commit();


            } else {

                // With no extras, the coordinate form starts with no prefilled option.
                newFragment = new SearchCoordiInformationFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, newFragment, SEARCH_COORDI_INFO_FRAGMENT).commit();

            }

        }
    }
}
