/*
 * Shows a grid of shop items for a search, built from one of three inputs: a SearchOption sent as
 * JSON in the extras, a deep-link URI, or a list of ShopParam query values. onCreate resolves
 * title, path, query and searchOption from the intent, then builds the toolbar with the option's
 * subtitle and adds ShopFeaturedItemGridFragment. The toolbar search action reopens the search
 * form seeded with the current searchOption, so the field has to be set by onCreate before any
 * menu click.
 */
package jp.lanmezo.coordisnap.featured_item;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.data.ShopParam;
import jp.lanmezo.coordisnap.recyclerview.fragment.ShopFeaturedItemGridFragment;
import jp.lanmezo.coordisnap.search.SearchCoordinateFormActivity;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 検索系ページからの商品一覧
 */
public class ShopFeaturedItemActivity extends AppCompatActivity {
    /**
     * Path handed to the grid fragment when the list comes from a deep-link URI.
     */
    public static final String SEARCH_ITEM_PATH = "search";

    /**
     * Packs the title, the path and the option serialized to JSON under the keys onCreate reads
     * back. No QUERY list is put, so onCreate takes the JSON branch whenever the serialized option
     * is non-empty.
     */
    public static void startActivity(Activity activity, String title, String path, SearchOption searchOption) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("PATH", path);
        bundle.putString("SEARCH_OPTION_KEY", GsonUtil.toJSON(searchOption));
        Intent intent = new Intent(activity, ShopFeaturedItemActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Current search state, read later by the toolbar search action; which intent branch in
     * onCreate set it decides its contents.
     */
    SearchOption searchOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());
        // These defaults stand when the intent has no extras, and the empty savedSearchOption then
        // sends control to the deep-link or query branch.
        String path = "";
        String title = "";
        String savedSearchOption = "";
        ArrayList<ShopParam> query = new ArrayList<>();
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                title = getIntent().getExtras().getString("TITLE", "");
                path = getIntent().getExtras().getString("PATH", "");
                // Bundle returns null here when no QUERY list was put, as with the startActivity
                // above.
                query = getIntent().getExtras().getParcelableArrayList("QUERY");
                savedSearchOption = getIntent().getExtras().getString("SEARCH_OPTION_KEY", "");
            }
            if(StringUtils.isNotEmpty(savedSearchOption)) {
                // First case: an option sent as JSON is restored, and its brand and text are
                // stored in two separate search history lists in preferences.
                searchOption = GsonUtil.fromJSON(savedSearchOption, SearchOption.class);
                //[TODO] this should be precedure in SearchOption
                PreferencesUtils.setSearchList(searchOption.getBrand(), "search_brand_list");
                PreferencesUtils.setSearchList(searchOption.getText(), "search_word_list");
            } else if (getIntent().getData() != null){
                searchOption = getSearchOptionFromIntent();
                title = StringUtils.isNotEmpty(searchOption.getText()) ? searchOption.getText() : getString(R.string.search_item_title);
                path = SEARCH_ITEM_PATH;
                query = searchOption.getQueryMap(true);
            } else {
                // Third case: the option is rebuilt from the QUERY list, so the toolbar subtitle
                // and search action still have an option to work from.
                searchOption = SearchOption.createFromItemQuery(query);
            }
        }
        setContentView(R.layout.activity_single_layout);
        setToolBar(title, searchOption.getSubTitle());
        if (savedInstanceState == null) {
            // savedSearchOption goes to the fragment as the raw JSON, which is empty in the
            // deep-link and query cases.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, ShopFeaturedItemGridFragment.newInstance(path, query, savedSearchOption)).commit();
        }
    }

    @NonNull
    private SearchOption getSearchOptionFromIntent() {
        Uri uri = getIntent().getData();
        GAHelper.sendDeepLinkEvent(uri.getHost(), uri.toString());
        return SearchOption.createShopFormUri(uri);
    }

    private void setToolBar(String title, String subTitle) {
        Toolbar toolbar = ToolbarInitializeHelper.initialize(this, title);
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.toolbar_item_grid);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_search:
                            SearchCoordinateFormActivity.startSearchShopItemActivity(ShopFeaturedItemActivity.this, searchOption);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            // The subtitle is shown only when it has non-blank text, and it is trimmed before
            // being compared with the title. If the two match, for example a title and a subtitle
            // that are both the searched word, the title becomes the generic search title so the
            // word is not shown twice.
            if (StringUtils.isNotBlank(subTitle)) {
                subTitle = subTitle.trim();
                if (title.equals(subTitle)) {
                    toolbar.setTitle(R.string.search_item_title);
                }
                toolbar.setSubtitle(subTitle);
            }
        }
    }
}
