/*
 * Shows the results of a coordinate search as swipeable tabs, one grid fragment per page. onCreate
 * reads a SearchOption from a JSON extra or from a deep-link URI, then saves the brand and text to
 * preferences. It builds the `tabs` list, then wires a pager and tab bar whose adapter reads that
 * list by position. It also registers an app-index view for the search text, which onStop ends,
 * and sets up a toolbar whose search action reopens the search form. The `tabs` list is filled
 * once, before the adapter exists, and every position lookup depends on it.
 */
package jp.lanmezo.coordisnap.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.recyclerview.fragment.NewSearchCoordinateGridFragment;
import jp.lanmezo.coordisnap.recyclerview.fragment.PopularSearchCoordinateGridFragment;
import jp.lanmezo.coordisnap.recyclerview.fragment.ShopFeaturedItemGridFragment;
import jp.lanmezo.coordisnap.util.FragmentPagerAdapterGAScreenView;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.ViewUtils;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;

public class SearchCoordinateActivity extends AppCompatActivity {

    /**
     * Extra key holding the SearchOption as JSON; the form activity uses the same string, so both
     * read and write one format.
     */
    private static final String SEARCH_OPTION_KEY = "search_option_json";

    private ViewPager viewPager;

    private SearchOption searchOption;
    private String text;
    private String subTitle;

    public enum Page {
        ITEM,
        POPULAR,
        NEW
    }

    /**
     * Page order shown by the pager. The adapter's getCount, getItem and getPageTitle index into
     * it by position, and so does getTabLabelFor, so it must be filled before setupTabs runs.
     */
    private final List<Page> tabs = new ArrayList<>();

    private Uri appIndexUri;
    private GoogleApiClient googleApiClient;


    /**
     * Serializes the option to JSON so it travels as a plain string extra;
     * getSearchOptionFromIntent parses it back.
     */
    public static void startActivity(Activity activity, SearchOption searchOption) {
        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_OPTION_KEY, GsonUtil.toJSON(searchOption));

        Intent intent = new Intent(activity, SearchCoordinateActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(this.getClass().getSimpleName());

        setContentView(R.layout.activity_tab_layout);

        // getSearchOptionFromIntent never returns null, so the getters below are safe to call even
        // on the path that has already called finish().
        searchOption = getSearchOptionFromIntent();
        text = searchOption.getText();
        subTitle = searchOption.getSubTitle();

        PreferencesUtils.setSearchList(searchOption.getBrand(), "search_brand_list");
        PreferencesUtils.setSearchList(searchOption.getText(), "search_word_list");

        // Order matters: initPageTabs fills `tabs` before setupTabs creates the adapter, and
        // setupTabs assigns `viewPager` before setCurrentItem below uses it.
        initPageTabs();
        setupTabs();
        googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();

        startAppIndex();

        // Both branches open the NEW page. The Japanese list is ITEM, NEW, POPULAR, so NEW is
        // index 1; otherwise the list is NEW, POPULAR, so NEW is index 0.
        if (CustomLocale.isJapanese()){
            viewPager.setCurrentItem(1);
        }
        else {
            viewPager.setCurrentItem(0);
        }

        setToolbar();
    }

    private void setupTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // setupWithViewPager has created one tab per adapter page, titled by getPageTitle. Each is
        // given the custom layout so its colours can be changed by setupTabSelected.
        for (int i=0; i < tabLayout.getTabCount(); i++){
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                setCustomTabView(tab, tabLayout);
            }
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab is drawn in grey_900 and deselected tabs in grey_600; the pager
                // is also moved so a tap switches pages.
                setupTabSelected(tab, R.color.material_grey_900);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setupTabSelected(tab, R.color.material_grey_600);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The first selection happened inside setupWithViewPager, before this listener existed, so
        // the starting tab is coloured by hand here.
        setupTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()), R.color.material_grey_900);
    }

    private void setCustomTabView(TabLayout.Tab tab, TabLayout tabLayout) {
        View customView;
        customView = getLayoutInflater().inflate(R.layout.home_tab, tabLayout, false);
        ((TextView)customView.findViewById(R.id.title)).setText(tab.getText());
        TextView label = (TextView)customView.findViewById(R.id.label);
        // A null label hides the label view. As written, getTabLabelFor returns null for every
        // page.
        String text = getTabLabelFor(tab);
        if (text == null){
            label.setVisibility(View.GONE);
        }
        else {
            label.setText(text);
        }
        tab.setCustomView(customView);
    }

    @Nullable
    private String getTabLabelFor(TabLayout.Tab tab) {
        Page page = tabs.get(tab.getPosition());
        switch (page) {
            case ITEM:
                return null;
            default:
                return null;
        }
    }

    private void setupTabSelected(TabLayout.Tab tab, int colorId){
        // Tabs without a custom view are left unchanged rather than failing on the findViewById
        // calls.
        View view = tab.getCustomView();
        if (view != null) {
            ((TextView)view.findViewById(R.id.title)).setTextColor(ViewUtils.getColor(this, colorId));
            ((TextView) view.findViewById(R.id.label)).setTextColor(ViewUtils.getColor(this, colorId));
        }
    }

    @NonNull
    private SearchOption getSearchOptionFromIntent() {
        SearchOption result;

        String searchOption = getIntent().getStringExtra(SEARCH_OPTION_KEY);
        if (StringUtils.isNotEmpty(searchOption) ) {
            result = GsonUtil.fromJSON(searchOption, SearchOption.class);
        }
        else {
            Uri data = getIntent().getData();
            if (data != null) {
                // When the URI has no keyword parameter, the text stays null. That leaves `text`
                // empty, so startAppIndex does nothing.
                String keyword = data.getQueryParameter("keyword");
                GAHelper.sendDeepLinkEvent(data.getHost(), data.toString());

                result = new SearchOption();
                result.setText(keyword);
                result.setOpenedFromDeepLink(true);
            }
            else {
                // Still returns an empty option after finish(), so the rest of onCreate runs
                // without null checks.
                result = new SearchOption();
                finish();
            }
        }
        return result;
    }

    private void initPageTabs() {
        if (searchOption != null){
            // Cleared first so that a second call cannot append duplicate pages.
            tabs.clear();
            if (CustomLocale.isJapanese()) {
                tabs.add(Page.ITEM);
            }
            tabs.add(Page.NEW);
            tabs.add(Page.POPULAR);
        }
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapterGAScreenView {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }


        @Override
        public Fragment getItem(int position) {
            Page page = tabs.get(position);
            Fragment result;
            switch (page) {
                case ITEM:
                    // The shop fragment takes the option as a JSON string, unlike the other two
                    // fragments, which take the object.
                    result = ShopFeaturedItemGridFragment.newInstance("search", null, GsonUtil.toJSON(searchOption));
                    break;
                case POPULAR:
                    result = PopularSearchCoordinateGridFragment.newInstance(searchOption);
                    break;
                case NEW:
                default:
                    result = NewSearchCoordinateGridFragment.newInstance(searchOption);
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Page page = tabs.get(position);
            String result;
            switch (page) {
                case ITEM:
                    result = getString(R.string.tab_shop);
                    break;
                case POPULAR:
                    result = getString(R.string.tab_popular);
                    break;
                case NEW:
                default:
                    result = getString(R.string.tab_new);
            }
            return result;
        }
    }

    private void startAppIndex(){
        // Runs only with non-empty search text. It is the only place that sets appIndexUri, which
        // endAppIndex uses to tell whether a view was started.
        if (StringUtils.isNotEmpty(text)) {
            googleApiClient.connect();

            // The text is URI-encoded in both URIs, while the title uses the raw text plus a fixed
            // suffix.
            Uri appUri = Uri.parse("android-app://" + this.getPackageName() + "/coordisnap/search?keyword=" + Uri.encode(text));
            Uri webUri =  Uri.parse("http://fashion-snaps.example/mode/list/index/" + Uri.encode(text));
            String title = text + "のコーデ by CoordiSnap";

            this.appIndexUri = appUri;
            GLog.d("AppIndex", "start: " + appIndexUri.toString());

            AppIndex.AppIndexApi.view(googleApiClient, this, appUri, title, webUri, null);
        }
    }

    private void endAppIndex(){
        // Ends only a view that was started. Clearing appIndexUri afterwards means a repeated
        // onStop skips viewEnd and disconnect.
        if (appIndexUri != null && googleApiClient != null && AppIndex.AppIndexApi != null){
            AppIndex.AppIndexApi.viewEnd(googleApiClient, this, appIndexUri);
            googleApiClient.disconnect();
            appIndexUri = null;
        }
    }

    @Override
    public void onStop() {
        endAppIndex();
        super.onStop();
    }

    private void setToolbar() {

        Toolbar toolbar = ToolbarInitializeHelper.initialize(this, null);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.coordi_search));
            toolbar.setSubtitle(subTitle);
            // The search menu appears only when the option allows a further search. Its action
            // opens the form with the current option, so the user refines the search rather than
            // starting over.
            if (searchOption.canNextSearch()) {
                toolbar.inflateMenu(R.menu.toolbar_search);

                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        boolean result = false;
                        if (id == R.id.action_search) {
                            SearchCoordinateFormActivity.startActivity(SearchCoordinateActivity.this, searchOption);
                            result = true;
                        }
                        return result;
                    }
                });
            }
        }
    }

}
