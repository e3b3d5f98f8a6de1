/*
 * Hosts the user lists in swipeable tabs. initPages builds the tab order: popular, then brand only
 * in a Japanese locale, then beginner. The pager adapter maps each position to its fragment and
 * title through that list. The first tab comes from a Page passed in the intent extras, and the
 * toolbar menu opens user search.
 */
package jp.lanmezo.coordisnap.user_list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.util.FragmentPagerAdapterGAScreenView;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

/**
 * Activity: ユーザー一覧
 */
public class FeaturedUserActivity extends AppCompatActivity {

    /**
     * Opens on the popular tab.
     */
    public static void startActivity(Activity activity) {
        startActivity(activity, Page.POPULAR);
    }

    /**
     * Page is an enum, so it goes in as a Serializable extra and onCreate reads it back under the
     * same key.
     */
    public static void startActivity(Activity activity, Page position) {
        Bundle extras = new Bundle();
        extras.putSerializable(INTENT_EXTRA_KEY_FIRST_POSITION, position);
        Intent intent = new Intent(activity, FeaturedUserActivity.class);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    public static final String INTENT_EXTRA_KEY_FIRST_POSITION = "first_position_key";
    private final ArrayList<Page> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GAHelper.sendView(this.getClass().getSimpleName());
        Bundle extras = getIntent().getExtras();
        Page position = (Page) extras.getSerializable(INTENT_EXTRA_KEY_FIRST_POSITION);

        setContentView(R.layout.activity_tab_layout);
        ToolbarInitializeHelper.initialize(this, getString(R.string.search_users));

        // This must run before the adapter is set, because getCount, getItem and getPageTitle all
        // read pages.
        initPages();

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // indexOf returns -1 when the requested page is not in the list, for example BRAND outside
        // a Japanese locale.
        viewPager.setCurrentItem(pages.indexOf(position));

        setToolbar();
    }

    private void setToolbar() {
        final Toolbar toolbar = ToolbarInitializeHelper.initialize(this, getString(R.string.search_users));
        // The menu is added only when the helper returns a toolbar. Only the search item is
        // handled; any other item returns false.
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.toolbar_search);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_search:
                            SearchUsersActivity.startActivity(FeaturedUserActivity.this);
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    private void initPages() {
        // The list is cleared first so that repeated calls add no duplicate tabs.
        pages.clear();
        pages.add(Page.POPULAR);
        if (CustomLocale.isJapanese()) {
            pages.add(Page.BRAND);
        }
        pages.add(Page.BEGINNER);
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapterGAScreenView {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call builds a new fragment for the page at that position. Positions follow the
         * order from initPages, not the enum order.
         */
        @Override
        public Fragment getItem(int position) {
            switch (pages.get(position)) {
                case POPULAR:
                    return new PopularUsersFragment();
                case BEGINNER:
                    return new BeginnerUsersFragment();
                case BRAND:
                    return new PickupBrandsFragment();
                default:
                    return new PopularUsersFragment();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (pages.get(position)) {
                case POPULAR:
                    return getString(R.string.popular_user);
                case BEGINNER:
                    return getString(R.string.new_user);
                case BRAND:
                    return getString(R.string.brand);
            }
            return "テスト";
        }

    }


    /**
     * The order of declaration here does not set the tab order; initPages does.
     */
    public enum Page {POPULAR, BRAND, BEGINNER}
}
