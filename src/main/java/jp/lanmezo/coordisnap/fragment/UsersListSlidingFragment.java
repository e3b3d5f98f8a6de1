/*
 * Hosts a two-tab pager of pickup user lists (popular and beginner) and a search icon in the
 * action bar. newInstance stores the tab to open first in the arguments. onCreateContentView
 * rebuilds pages, whose order gives each tab its index, and the pager adapter uses that order for
 * both the fragments and the titles. onResume sets the action bar title and search icon each time
 * the fragment is shown; tapping the icon pushes a search fragment onto the fragment stack.
 */
package jp.lanmezo.coordisnap.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.user_list.SearchUsersFragment;
import jp.lanmezo.coordisnap.user_list.AbstractPickupUsersListFragment;
import jp.lanmezo.coordisnap.user_list.BeginnerUsersFragment;
import jp.lanmezo.coordisnap.user_list.PickupUsersFragment;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.SlidingTabLayout;

public class UsersListSlidingFragment extends BaseFragment {


    public static final String INTENT_EXTRA_KEY_FIRST_POSITION = "first_position_key";

    public static UsersListSlidingFragment newInstance(){
        // With no tab given, the popular tab opens first.
        return newInstance(CurrentGrid.POPULAR);
    }

    public static UsersListSlidingFragment newInstance(CurrentGrid currentGrid){
        Bundle args = new Bundle();
        args.putSerializable(INTENT_EXTRA_KEY_FIRST_POSITION, currentGrid);

        UsersListSlidingFragment fragment = new UsersListSlidingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public enum CurrentGrid {
        /** 人気 */
        POPULAR,
        /** 初心者 */
        BEGINNER
    }

    private SlidingTabLayout slidingTabLayout;
    private ViewPager viewPager;


    /**
     * Shared with the pager adapter: an entry's index is its tab position, so reordering pages
     * moves both the tab title and its fragment.
     */
    private final ArrayList<CurrentGrid> pages = new ArrayList<>();

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments returns null if the fragment was built without newInstance, so this
        // fragment must be created through newInstance.
        final CurrentGrid position = (CurrentGrid) getArguments().getSerializable(INTENT_EXTRA_KEY_FIRST_POSITION);

        View view = inflater.inflate(R.layout.sliding_tab, container, false);
        viewPager = (ViewPager)view.findViewById(R.id.viewpager);
        slidingTabLayout = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs);

        // 順番は変えては駄目
        pages.clear();
        pages.add(CurrentGrid.POPULAR);
        pages.add(CurrentGrid.BEGINNER);

        // The child fragment manager nests the tab fragments inside this fragment.
        viewPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager()));
        // Converts the stored enum to a tab index, for example BEGINNER to 1 because it was added
        // second.
        viewPager.setCurrentItem(pages.indexOf(position));
        // The tabs are attached after the adapter is set, so they can read the page count and
        // titles.
        slidingTabLayout.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarIcon();
    }

	@Override
	protected void removeListenersAndAdapters(View contentView){
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
	}

    /**
     * アクションバーアイコンをセット
     */
    private void setActionBarIcon() {
        ActionBarViewHelper.clearActionBar(this);

        getActivity().getActionBar().setTitle(R.string.pickup_users);
        ViewGroup customMenu = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.menu_right_function_icon, null);
        ((ImageView) customMenu.findViewById(R.id.actionbar_icon)).setImageResource(R.drawable.icon_menu_search);
        customMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentStack stack = getFragmentStack();
                    // With no fragment stack available, a tap does nothing.
                    if (stack != null) {
                        stack.push(new SearchUsersFragment());
                    }
                }
            });

        // Places the icon at the right edge of the action bar, using the bar's full height and
        // centered vertically.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        getActivity().getActionBar().setCustomView(customMenu, lp);
    }


    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            AbstractPickupUsersListFragment fragment;

            // The tab type at this position selects which list fragment is created.
            switch (pages.get(position)){
                case POPULAR:
                    fragment = new PickupUsersFragment();
                    break;
                case BEGINNER:
                    fragment = new BeginnerUsersFragment();
                    break;
                default:
                    fragment = new PickupUsersFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            // getString needs an attached activity, so the title stays empty while the fragment is
            // detached.
            if(getActivity() == null){
                title = "";
            } else {
                switch (pages.get(position)){
                    case POPULAR:
                        title = getString(R.string.popular_user);
                        break;
                    case BEGINNER:
                        title = getString(R.string.new_user);
                        break;
                    default:
                        title = "テスト";
                        break;
                }
            }

            return title;
        }
    }

}
