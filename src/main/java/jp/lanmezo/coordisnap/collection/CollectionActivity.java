/*
 * Shows collection lists in tabs backed by a ViewPager. initPages builds the tab list before the
 * pager adapter is attached, and the adapter reads that list for counts, titles and fragments. The
 * tabs are popular and new, plus favorite only if the user is logged in when the activity is
 * created. The toolbar menu sends users the code treats as ROM users to ID registration and users
 * who are not logged in to signup; all others open collection pages in a web view. A screen view
 * is sent on every creation.
 */
package jp.lanmezo.coordisnap.collection;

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

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.FragmentPagerAdapterGAScreenView;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

public class CollectionActivity extends AppCompatActivity {
    private final ArrayList<Page> pages = new ArrayList<>();

    /**
     * Starts this screen from the given activity with no extras.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, CollectionActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(this.getClass().getSimpleName());

        setContentView(R.layout.activity_tab_layout);

        setToolbar();

        // Must run before the adapter is set, since getCount, getItem and getPageTitle all index
        // into pages.
        initPages();
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        MyFragmentPagerAdapter myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myFragmentPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Toolbar を設定する
     */
    private void setToolbar() {
        // The helper may return null, and in that case no menu is added.
        Toolbar toolbar = ToolbarInitializeHelper.initialize(this, getString(R.string.collection));
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.toolbar_collection);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Stays false for the registration and signup redirects, so those clicks are
                    // reported as unhandled even though an activity is started.
                    boolean isProcessed = false;

                    // The account checks run before the item id is read, so every menu item leads
                    // to the same redirect for these users.
                    if (LoginUser.isRomUser()) {
                        IdRegisterActivity.startIdRegisterActivity(CollectionActivity.this, 1200);
                    } else if (!LoginUser.isLoggedIn()) {
                        SignupActivity.startSignupActivity(CollectionActivity.this, 10);
                    } else {

                        switch (item.getItemId()) {
                            case R.id.edit_collection:
                                //コレクション一覧画面を開く
                                WebViewActivity.startActivity(CollectionActivity.this,
                                        Constants.PAGE_URL_COLLECTION_MY_LIST,
                                        getString(R.string.setting_my_collection_list));
                                isProcessed = true;
                                break;
                            case R.id.create_collection:
                                //コレクション作成画面を開く
                                WebViewActivity.startActivity(CollectionActivity.this,
                                        Constants.PAGE_URL_COLLECTION_EDIT,
                                        getString(R.string.setting_collection_edit));
                                isProcessed = true;
                                break;
                        }
                    }

                    return isProcessed;
                }
            });
        }
    }

    private void initPages() {
        // Clearing first keeps a repeated call from adding duplicate tabs.
        pages.clear();
        pages.add(Page.POPULAR);
        pages.add(Page.NEW);

        // Checked only here, so logging in or out while the screen is open does not change the
        // tabs.
        if (LoginUser.isLoggedIn()) {
            pages.add(Page.FAVORITE);
        }
    }

    /**
     * 表示タイプ
     */
    public enum Page {
        POPULAR, NEW, FAVORITE
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapterGAScreenView {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            AbstractCollectionsListFragment fragment;
            // Each position maps to its Page; POPULAR is handled by the default branch.
            switch ((Page) pages.get(position)) {
                case FAVORITE:
                    fragment = new FavoriteCollectionsFragment();
                    break;

                case NEW:
                    fragment = new NewCollectionsFragment();
                    break;

                default:
                    fragment = new PopularCollectionsFragment();
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch ((Page) pages.get(position)) {
                case FAVORITE:
                    title = getString(R.string.favorite);
                    break;

                case NEW:
                    title = getString(R.string.tab_new);
                    break;

                default:
                    title = getString(R.string.tab_popular);
            }
            return title;
        }

        @Override
        public int getCount() {
            // This gives two tabs when logged out and three when logged in.
            return pages.size();
        }
    }
}
