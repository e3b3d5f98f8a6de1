/*
 * Shows the featured items screen as a swipeable pager with two tabs, sale items and new items,
 * linked to a sliding tab strip. The pages list sets both the tab order and the count. The pager
 * adapter maps each position to a page, which chooses the child fragment and the tab title. Child
 * fragments are managed through the child fragment manager, so they belong to this fragment.
 */
package jp.lanmezo.coordisnap.fragment.featured_item;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.SlidingTabLayout;

public class FeaturedItemSlidingFragment extends BaseFragment {

    /**
     * Tab order: position 0 is SALE and position 1 is NEW. The pager adapter reads positions from
     * this list.
     */
    private final List<Page> pages = Arrays.asList(Page.SALE, Page.NEW);

    private enum Page {
        SALE, NEW
    }

    /**
     * No arguments are needed; the Bundle is set empty.
     */
    public static FeaturedItemSlidingFragment newInstance() {
        FeaturedItemSlidingFragment f = new FeaturedItemSlidingFragment();
        Bundle bundle = new Bundle();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_tab, null, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Uses getChildFragmentManager so the tab fragments are nested under this fragment rather
        // than the activity.
        viewPager.setAdapter(new MyFragmentStatePagerAdapter(getChildFragmentManager()));

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);

        setHasOptionsMenu(true);

        getActivity().getActionBar().setDisplayUseLogoEnabled(false);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, clearing and then setting the action bar title each time the
        // screen returns.
        ActionBarViewHelper.clearActionBar(this);
        ActionBarViewHelper.setTitle(this, getString(R.string.featured_items));
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
    }

    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentStatePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Builds a new list fragment for the page at this position. The default branch falls
         * through to NEW.
         */
        @Override
        public Fragment getItem(int position) {
            final AbstractFeaturedItemFragment fragment;
            switch (pages.get(position)) {
                case SALE:
                    fragment = new SaleFeaturedItemFragment();
                    break;
                case NEW:
                default:
                    fragment = new NewFeaturedItemFragment();
                    break;
            }
            return fragment;
        }

        /**
         * Uses the same position-to-page mapping as getItem, so each tab title matches its
         * fragment.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            final String string;
            switch (pages.get(position)) {
                case SALE:
                    string = getString(R.string.on_sale);
                    break;
                case NEW:
                default:
                    string = getString(R.string.tab_new);
                    break;
            }
            return string;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

}
