/*
 * Builds the home screen as swipeable tabs whose set depends on whether the user is logged in and
 * whether the locale is Japanese. initPages fills the ordered page list before the adapter is
 * attached, and the adapter maps each page to a new list fragment, a title and an optional
 * subtitle. Whenever a different page becomes primary the adapter sends an analytics event, using
 * beforePosition and homeTabOpened to skip repeats. onStart resets both, so the page shown after
 * returning to the foreground is reported again.
 */
package jp.lanmezo.coordisnap.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.collection.NewCollectionsFragment;
import jp.lanmezo.coordisnap.home.feed.HomeFeedFragment;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.sectionedlistview.GoodCoordinateFragment;
import jp.lanmezo.coordisnap.sectionedlistview.NewCoordinateFragment;
import jp.lanmezo.coordisnap.sectionedlistview.PopularCoordinateFragment;
import jp.lanmezo.coordisnap.sectionedlistview.WatchedBrandCoordiFragment;
import jp.lanmezo.coordisnap.sectionedlistview.WatchedUserAndBrandCoordiFragment;
import jp.lanmezo.coordisnap.sectionedlistview.WatchedUserCoordiFragment;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.SlidingTabLayout;
import jp.lanmezo.coordisnap.view.SubTextFragmentPagerAdapter;

public class CoordiSlidingTabFragment extends BaseFragment {
    private static final String EXTRA_KEY = "initPosition";
    /**
     * Ordered tabs: a pager position is an index into this list, which initPages rebuilds on each
     * view creation.
     */
    private final ArrayList<CurrentGrid> pages = new ArrayList<>();
    /**
     * Makes the initial-home event go out at most once per start.
     */
    private boolean homeTabOpened = false;
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    /**
     * Last reported position; MAX_VALUE never equals a real position, so the first primary page
     * after a start is always reported.
     */
    private int beforePosition = Integer.MAX_VALUE;

    /**
     * If the given page is not in the built list, or is null, indexOf yields -1 and the pager
     * opens at its first page.
     */
    public static CoordiSlidingTabFragment newInstance(CurrentGrid initPosition) {
        CoordiSlidingTabFragment f = new CoordiSlidingTabFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_KEY, initPosition);
        f.setArguments(args);
        return f;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sliding_tab, container, false);

        // Must run before the adapter is attached, because getCount and every other adapter method
        // read pages.
        initPages();

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyFragmentStatePagerAdapter(getChildFragmentManager()));
        slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(viewPager, false);

        CurrentGrid init = (CurrentGrid) getArguments().getSerializable(EXTRA_KEY);
        viewPager.setCurrentItem(pages.indexOf(init));
        return view;
    }

    /**
     * Does nothing before the view exists; a page absent from the list behaves as in newInstance.
     */
    public void setCurrentItem(CurrentGrid page) {
        if(this.viewPager != null) {
            this.viewPager.setCurrentItem(pages.indexOf(page));
        }
    }

    /**
     * Resulting orders: logged in, Japanese: HOME, WATCH_USER, WATCH_BRAND, COLLECTION, POPULAR,
     * NEW, GOOD (7 tabs); logged in, other: HOME, WATCH_MIX, POPULAR, NEW, GOOD (5); logged out,
     * Japanese: HOME, COLLECTION, POPULAR, NEW (4); logged out, other: HOME, POPULAR, NEW (3).
     */
    private void initPages() {
        // Cleared first so a recreated view does not append a second copy of every tab.
        pages.clear();
        pages.add(CurrentGrid.HOME);
        if (LoginUser.isLoggedIn()) {
            if (CustomLocale.isJapanese()) {
                pages.add(CurrentGrid.WATCH_USER);
                pages.add(CurrentGrid.WATCH_BRAND);
            } else {
                pages.add(CurrentGrid.WATCH_MIX);
            }
        }
        if (CustomLocale.isJapanese()) {
            pages.add(CurrentGrid.COLLECTION);
        }
        pages.add(CurrentGrid.POPULAR);
        pages.add(CurrentGrid.NEW);

        if (LoginUser.isLoggedIn()) {
            pages.add(CurrentGrid.GOOD);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset so the tab showing after a return to the foreground sends its events again.
        beforePosition = Integer.MAX_VALUE;
        homeTabOpened = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.showLogo(this);
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
    }

    public

    enum CurrentGrid {
        HOME, COLLECTION, WATCH_MIX, WATCH_USER, WATCH_BRAND, POPULAR, NEW, GOOD
    }

    private class MyFragmentStatePagerAdapter extends SubTextFragmentPagerAdapter {
        public MyFragmentStatePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (getActivity() != null && beforePosition != position) {
                beforePosition = position;
                switch (pages.get(position)) {
                    case HOME:
                        GAHelper.sendEvent("OPEN_TAB_HOME", "0");
                        if (!homeTabOpened) {
                            homeTabOpened = true;
                            GAHelper.sendEvent("INITIAL_OPEN_TAB_HOME", "0");
                        }
                        break;
                    case COLLECTION:
                        GAHelper.sendEvent("OPEN_TAB_COLLECTION", "0");
                        break;
                    case WATCH_USER:
                        GAHelper.sendEvent("OPEN_TAB_WATCH", "0");
                        break;
                    case WATCH_BRAND:
                        GAHelper.sendEvent("OPEN_TAB_BRAND", "0");
                        break;
                    case POPULAR:
                        GAHelper.sendEvent("OPEN_TAB_POPULAR", "0");
                        break;
                    case GOOD:
                        GAHelper.sendEvent("OPEN_TAB_GOOD", "0");
                        break;
                    case NEW:
                        GAHelper.sendEvent("OPEN_TAB_NEW", "0");
                }
            }
        }

        /**
         * Returns a new fragment on each call; the default branch covers NEW.
         */
        public Fragment getItem(int position) {
            Fragment f;
            switch (pages.get(position)) {
                case HOME:
                    f = new HomeFeedFragment();
                    break;
                case COLLECTION:
                    f = new NewCollectionsFragment();
                    break;
                case WATCH_USER:
                    f = new WatchedUserCoordiFragment();
                    break;
                case WATCH_BRAND:
                    f = new WatchedBrandCoordiFragment();
                    break;
                case POPULAR:
                    f = new PopularCoordinateFragment();
                    break;
                case GOOD:
                    f = new GoodCoordinateFragment();
                    break;
                case WATCH_MIX:
                    f = new WatchedUserAndBrandCoordiFragment();
                    break;
                default:
                    f = new NewCoordinateFragment();
                    break;
            }
            return f;
        }

        public int getCount() {
            return pages.size();
        }

        public CharSequence getPageTitle(int position) {
            String title;
            switch (pages.get(position)) {
                case HOME:
                    title = getString(R.string.home);
                    break;
                case COLLECTION:
                    title = getString(R.string.collection);
                    break;
                case WATCH_USER:
                // Both watch tabs share one literal title and are told apart by the subtitle
                // below.
                case WATCH_BRAND:
                    title = "watch";
                    break;
                case POPULAR:
                    title = getString(R.string.top_coordi);
                    break;
                case GOOD:
                    title = getString(R.string.good_list);
                    break;
                case WATCH_MIX:
                    title = getString(R.string.watch_list);
                    break;
                default:
                    title = getString(R.string.new_coordi);
                    break;
            }
            return title;
        }

        @Override
        public CharSequence getPageSubTitle(int position) {
            String title;
            switch (pages.get(position)) {
                case WATCH_USER:
                    title = getString(R.string.user);
                    break;
                case WATCH_BRAND:
                    title = getString(R.string.brand);
                    break;
                default:
                    title = null;
                    break;
            }
            return title;
        }
    }
}
