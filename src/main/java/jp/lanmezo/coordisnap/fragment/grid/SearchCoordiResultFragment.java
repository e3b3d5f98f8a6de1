/*
 * Shows search results for one SearchOption as three swipeable tabs (your age group, popular,
 * new), each a list fragment loaded from a URL the option supplies. The factories pack the option
 * as JSON, a flag for hiding the search heading and an optional starting tab into the arguments.
 * onCreateContentView unpacks them, stores the brand and keyword in search history, builds the
 * pager and starts app indexing for the keyword, which onStop ends. Each resume may offer a
 * birthday dialog whose successful save reloads the age tab, and resets the action bar title and
 * the button that opens a refined search.
 */
package jp.lanmezo.coordisnap.fragment.grid;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.search.SearchCoordiInformationFragment;
import jp.lanmezo.coordisnap.sectionedlistview.SearchAgeCoordinateListFragment;
import jp.lanmezo.coordisnap.sectionedlistview.SearchNewCoordinateListFragment;
import jp.lanmezo.coordisnap.sectionedlistview.SearchPopularCoordinateListFragment;
import jp.lanmezo.coordisnap.sectionedlistview.SectionedListViewFragment;
import jp.lanmezo.coordisnap.util.BirthDayFragmentDialog;
import jp.lanmezo.coordisnap.util.DateUtils;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.SlidingTabLayout;

import org.apache.commons.lang3.StringUtils;

public class SearchCoordiResultFragment extends BaseFragment {
    public static final String SEARCH_OPTION = "search_option";
    public static final String HIDDEN_SEARCH_TITLE = "search_normal_title_hidden";
    public static final String CURRENT_ITEM = "current_item";
    /**
     * Fixed tab order: a pager position is an index into this list, so AGE is 0, POPULAR 1 and NEW
     * 2, and tabs.indexOf turns a CurrentItem into a position.
     */
    private final List<CurrentItem> tabs = Arrays.asList(CurrentItem.AGE, CurrentItem.POPULAR, CurrentItem.NEW);
    private GoogleApiClient googleApiClient;
    private Uri appIndexUri;
    private String text;
    private String subTitle;
    private boolean hideSearchTitle;
    private SearchOption searchOption;
    private MyFragmentStatePagerAdapter adapter;
    private ViewGroup rootView;
    private ViewPager viewPager;
    /**
     * Taken from the search option; when true the default tab is POPULAR even for a logged-in user
     * whose birthday is known.
     */
    private boolean openedFromDeepLink;
    private CurrentItem currentItem;

    public static Fragment newInstance(SearchOption searchOption) {
        return newInstance(searchOption, false, null);
    }

    public static Fragment newInstance(SearchOption searchOption, boolean hideSearchTitle) {
        return newInstance(searchOption, hideSearchTitle, null);
    }

    /**
     * The option travels as a JSON string; currentItem is stored only when non-null, so a missing
     * key later reads back as null and setupViews picks the default tab.
     */
    public static Fragment newInstance(SearchOption searchOption, boolean hideSearchTitle, CurrentItem currentItem) {
        Fragment fragment = new SearchCoordiResultFragment();
        Bundle arguments = new Bundle();
        arguments.putString(SEARCH_OPTION, GsonUtil.toJSON(searchOption));
        arguments.putBoolean(HIDDEN_SEARCH_TITLE, hideSearchTitle);
        if (currentItem != null) {
            arguments.putSerializable(CURRENT_ITEM, currentItem);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Plain keyword search: a fresh option carrying only the text, with the heading shown and no
     * preset tab.
     */
    public static Fragment newInstance(String text) {
        SearchOption so = new SearchOption();
        so.setText(text);
        return newInstance(so, false, null);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this key searchOption, text and subTitle stay null, and startAppIndex then does
        // nothing because text is empty.
        String searchOptionText = getArguments().getString(SEARCH_OPTION);

        if (searchOptionText != null) {
            this.searchOption = GsonUtil.fromJSON(searchOptionText, SearchOption.class);

            this.openedFromDeepLink = searchOption.isOpenedFromDeepLink();
            this.text = searchOption.getText();
            this.subTitle = searchOption.getSubTitle();

            // Records the brand and the keyword in their separate saved search lists, keyed by the
            // strings given here.
            PreferencesUtils.setSearchList(searchOption.getBrand(), "search_brand_list");
            PreferencesUtils.setSearchList(searchOption.getText(), "search_word_list");
        }

        this.hideSearchTitle = getArguments().getBoolean(HIDDEN_SEARCH_TITLE, false);
        // Read before setupViews, which relies on currentItem to choose the first page.
        this.currentItem = (CurrentItem) getArguments().getSerializable(CURRENT_ITEM);

        setupViews(inflater, container);

        // Built on every view creation, but connect is only called from startAppIndex when there
        // is a keyword.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(AppIndex.APP_INDEX_API).build();
        startAppIndex();
        return rootView;
    }

    private void setupViews(LayoutInflater inflater, ViewGroup container) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.sliding_tab, container, false);
        adapter = new MyFragmentStatePagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        // Default tab: POPULAR, or AGE for a logged-in user with a birthday who did not arrive by
        // deep link; e.g. a deep link opens at position 1, a logged-in user with a birthday at
        // position 0.
        if (currentItem == null) {
            currentItem = CurrentItem.POPULAR;
            if (!openedFromDeepLink && LoginUser.isLoggedIn() && LoginUser.hasBirthday()) {
                currentItem = CurrentItem.AGE;
            }
        }
        viewPager.setCurrentItem(tabs.indexOf(currentItem));
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);
    }

    /**
     * The picker starts at the stored birthday when one is set, otherwise with no preset date.
     */
    private void showBirthDayDialog(UserInfo me) {
        Date date = null;
        if (StringUtils.isNotEmpty(me.user.birthday)) {
            date = DateUtils.convertToDate(me.user.birthday);
        }
        BirthDayFragmentDialog dialog = new BirthDayFragmentDialog(getString(R.string.shown_your_age_outfit_automatically), date, new BirthDayFragmentDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months run from 0, so month + 1 gives the 1 to 12 value for the API
                // string; picking March gives 2, sent as 3.
                LoginUser.birthDayUpdate(DateUtils.getSendAPIDateString(year, month + 1, dayOfMonth), new LoginUser.OnProfileUpdateCompleteListener() {
                    @Override
                    public void onComplete(final Throwable error, UserInfo me) {
                        if (error == null) {
                            // Only on success: the age tab is reloaded for the new age, and the
                            // preference is cleared so later resumes stop showing the dialog.
                            adapter.refreshList(tabs.indexOf(CurrentItem.AGE));
                            PreferencesUtils.putBirthDayDialogEnable(false);
                        }
                    }
                });
            }
        });
        // Shown through the activity's framework fragment manager, not this fragment's child
        // manager.
        dialog.show(getActivity().getFragmentManager(), "1");
    }

    /**
     * Runs only with a non-empty keyword: connects the client, builds an in-app URI with the
     * encoded keyword plus a matching web address and a title made from the keyword, and reports
     * the view; appIndexUri records that indexing started.
     */
    private void startAppIndex() {
        if (StringUtils.isNotEmpty(text)) {
            this.googleApiClient.connect();
            appIndexUri = Uri.parse("android-app://" + getActivity().getPackageName() + "/coordisnap/search?keyword=" + Uri.encode(text));
            Uri webUrl = Uri.parse("http://outfit-snaps.example/mode/list/index/" + Uri.encode(text));
            String title = text + "のコーデ by CoordiSnap";
            GLog.d("AppIndex", "start: " + appIndexUri.toString());
            AppIndex.AppIndexApi.view(googleApiClient, getActivity(), appIndexUri, title, webUrl, null);
        }
    }

    /**
     * The guards make this a no-op when indexing never started or the fragment is detached;
     * clearing appIndexUri makes a repeated call a no-op as well.
     */
    private void endAppIndex() {
        if (appIndexUri != null && googleApiClient != null && AppIndex.AppIndexApi != null && getActivity() != null) {
            AppIndex.AppIndexApi.viewEnd(googleApiClient, getActivity(), appIndexUri);
            googleApiClient.disconnect();
            appIndexUri = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offered on every resume while the preference stays enabled and user info is available.
        if (PreferencesUtils.birthDayDialogEnable()) {
            UserInfo me = LoginUser.getUserInfo();
            if (me != null) {
                showBirthDayDialog(me);
            }
        }
        setActionBarIcon();
    }

    @Override
    public void onStop() {
        endAppIndex();
        super.onStop();
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {

    }

    private void setActionBarIcon() {
        // With the heading hidden the subtitle becomes the whole title; otherwise the fixed search
        // heading is shown with the subtitle beneath.
        if (hideSearchTitle) {
            ActionBarViewHelper.setTitle(this, subTitle);
        } else {
            ActionBarViewHelper.setTitleWithSubTitle(this, R.string.coordi_search, subTitle);
        }

        // When the option allows a further search, a button is added that clears that permission
        // and pushes the search information screen built from this option.
        if (searchOption.canNextSearch()) {
            ActionBarViewHelper.showActivityList(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchOption.setNextSearchEnable(false);
                    getFragmentStack().push(SearchCoordiInformationFragment.searchWith(searchOption));

                }
            });
        }
    }

    /**
     * Names the three tabs; as an enum it can be passed through the arguments bundle as a
     * Serializable.
     */
    public enum CurrentItem {
        AGE, POPULAR, NEW
    }

    /**
     * Extends FragmentPagerAdapter and keeps its page fragments in this fragment's child fragment
     * manager.
     */
    private class MyFragmentStatePagerAdapter extends FragmentPagerAdapter {
        public MyFragmentStatePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged is called.
            return POSITION_NONE;
        }

        /**
         * instantiateItem returns the fragment already held for that position or creates one
         * through getItem; only a SectionedListViewFragment is cleared and reloaded.
         */
        public void refreshList(int position) {
            Object fragment = instantiateItem(viewPager, position);
            if (fragment != null && fragment instanceof SectionedListViewFragment) {
                ((SectionedListViewFragment) fragment).clearAndRefresh();
            }
        }


        /**
         * Each tab's list gets its own URL from the search option; the default branch covers NEW.
         */
        public Fragment getItem(int position) {
            Fragment f;
            switch (tabs.get(position)) {
                case AGE:
                    f = SearchAgeCoordinateListFragment.newInstance(searchOption.getAgeUrl());
                    break;
                case POPULAR:
                    f = SearchPopularCoordinateListFragment.newInstance(searchOption.getPopularUrl());
                    break;
                default:
                    f = SearchNewCoordinateListFragment.newInstance(searchOption.getNewUrl());
                    break;
            }
            return f;
        }


        public int getCount() {
            return tabs.size();
        }

        public CharSequence getPageTitle(int position) {
            String title;
            // An empty title is returned while detached, since getString needs an attached
            // activity.
            if (getActivity() == null) {
                title = "";
            } else {
                switch (tabs.get(position)) {
                    case AGE:
                        title = getString(R.string.your_age_group);
                        break;
                    case POPULAR:
                        title = getString(R.string.tab_popular);
                        break;
                    default:
                        title = getString(R.string.tab_new);
                }
            }
            return title;
        }
    }
}
