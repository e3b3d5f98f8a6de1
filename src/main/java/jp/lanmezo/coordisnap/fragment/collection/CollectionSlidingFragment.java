/*
 * Hosts collection lists as swipeable tabs with a tab strip. The pages list decides which tabs
 * exist and their order: popular, new, and favorites only for a logged-in user. The pager adapter
 * turns each entry into a list fragment and a tab title. Menu items for creating and editing
 * collections open web pages, but only after the login-state check passes; otherwise they start a
 * registration or signup screen.
 */
package jp.lanmezo.coordisnap.fragment.collection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.collection.AbstractCollectionsListFragment;
import jp.lanmezo.coordisnap.collection.FavoriteCollectionsFragment;
import jp.lanmezo.coordisnap.collection.NewCollectionsFragment;
import jp.lanmezo.coordisnap.collection.PopularCollectionsFragment;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.SlidingTabLayout;

public class CollectionSlidingFragment extends BaseFragment {
    /**
     * Read by the pager adapter for every position, title and count, so it must be filled before
     * the adapter is set.
     */
    private final ArrayList<CurrentCollection> pages = new ArrayList<>();

    public CollectionSlidingFragment() {
    }

    public static CollectionSlidingFragment newInstance() {
        CollectionSlidingFragment fragment = new CollectionSlidingFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_tab, null, false);

        // Must run before setAdapter below, since the adapter's count comes from pages.
        initPages();

        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyFragmentStatePagerAdapter(getChildFragmentManager()));

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);

        setHasOptionsMenu(true);

        getActivity().getActionBar().setDisplayUseLogoEnabled(false);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);

        return rootView;
    }

    private void initPages() {
        // Rebuilt on each view creation, so the favorites tab follows the login state at that
        // moment and no entries are duplicated.
        pages.clear();
        pages.add(CurrentCollection.POPULAR);
        pages.add(CurrentCollection.NEW);
        if (LoginUser.isLoggedIn()) {
            pages.add(CurrentCollection.FAVORITE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.clearActionBar(this);
        ActionBarViewHelper.setTitle(this, R.string.collection);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.collection_edit_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.create_collection:
                // Both menu actions open the page only when the check returns true.
                if (checkAndActionForUserState()) {
                    getFragmentStack().push(WebViewFragment.newInstance(Constants.PAGE_URL_COLLECTION_EDIT));
                }
                break;
            case R.id.edit_collection:
                if (checkAndActionForUserState()) {
                    getFragmentStack().push(WebViewFragment.newInstance(Constants.PAGE_URL_COLLECTION_MY_LIST));
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Returns true only for a logged-in user for whom isRomUser is false; otherwise it starts the
     * matching activity and returns false.
     */
    private boolean checkAndActionForUserState() {
        boolean returnValue = false;
        if (LoginUser.isRomUser()) {
            IdRegisterActivity.startIdRegisterActivity(this, 1200);
        } else if (!LoginUser.isLoggedIn()) {
            SignupActivity.startSignupActivity(this, 10);
        } else {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Creates a new list fragment whenever the pager needs a page, using the child fragment
     * manager so the lists belong to this fragment.
     */
    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentStatePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            AbstractCollectionsListFragment currentFragment = null;

            CurrentCollection currentCollection = pages.get(i);
            switch (currentCollection) {
                case NEW:
                    currentFragment = new NewCollectionsFragment();
                    break;
                case FAVORITE:
                    currentFragment = new FavoriteCollectionsFragment();
                    break;
                case POPULAR:
                // The default shares the popular branch, so getItem never returns null.
                default:
                    currentFragment = new PopularCollectionsFragment();
                    break;
            }

            return currentFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Stays empty only for a constant not listed below.
            String returnValue = "";
            CurrentCollection currentCollection = pages.get(position);
            switch (currentCollection) {
                case POPULAR:
                    returnValue = getString(R.string.tab_popular);
                    break;
                case NEW:
                    returnValue = getString(R.string.tab_new);
                    break;
                case FAVORITE:
                    // The favorites title is a fixed literal, unlike the other two tab titles
                    // taken from string resources.
                    returnValue = "お気に入り";
                    break;
            }

            return returnValue;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
    }

    public enum CurrentCollection {
        POPULAR, NEW, FAVORITE
    }
}
