/*
 * Hosts the community screen: a ViewPager of list tabs plus custom action-bar buttons for posting
 * and for list options. The page list depends on the locale, with a collaboration tab only for
 * Japanese, and the pager adapter creates one list fragment per entry. As the user switches tabs,
 * setPrimaryItem keeps activePage and the per-tab fragment references current. The action-bar
 * buttons read these to pick which upload screen to open and which tab's option dialog to show.
 * After a successful upload, onActivityResult rebuilds the screen on the same tab.
 */
package jp.lanmezo.coordisnap.fragment.community;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.community.CollaborationUpLoadAndEditActivity;
import jp.lanmezo.coordisnap.activity.IdRegisterActivity;
import jp.lanmezo.coordisnap.activity.QuestionUpLoadActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.FragmentStack;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.SlidingTabLayout;

public class CommunitySlidingFragment extends BaseFragment {

    /**
     * Argument key for the tab to open first, stored as a serialized CurrentCommunity.
     */
    private static final String EXTRA_KEY = "initPage";

    /**
     * Tab currently shown; it is set from the arguments at creation and afterwards by
     * setPrimaryItem.
     */
    private CurrentCommunity activePage;
    /**
     * Ordered tab list; its positions are the pager positions used by getItem, getCount and
     * getPageTitle.
     */
    private final ArrayList<CurrentCommunity> pages = new ArrayList<>();
    private LinearLayout actionBarEditIcon;
    private LinearLayout actionBarOptionIcon;
    private ViewGroup actionBarView;
    /**
     * Set only once the pager makes that tab primary, so it is null until then.
     */
    private QuestionsFragment questionFragment;
    private CollaborationsFragment collaborationsFragment;

    /**
     * Request code shared by both upload screens; onActivityResult checks for it.
     */
    final private int REQUEST_CODE_UPLOAD = 2;

    public enum CurrentCommunity {QUESTION, COLLABORATION}

    public CommunitySlidingFragment() {
        super();
    }

    public static CommunitySlidingFragment newInstance(CurrentCommunity initPosition) {
        CommunitySlidingFragment fragment = new CommunitySlidingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_KEY, initPosition);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_tab, null, false);

        // Must run before the adapter is attached, because the adapter reads pages for its count
        // and its items.
        initPages();
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyFragmentStatePagerAdapter(getChildFragmentManager()));

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);

        // Without a Japanese locale, pages holds only the question tab, so the strip is hidden.
        if (CustomLocale.isJapanese() == false) {
            slidingTabLayout.setVisibility(View.GONE);
        }

        activePage = (CurrentCommunity) getArguments().getSerializable(EXTRA_KEY);
        // Converts the requested tab to its position in pages; with a Japanese locale,
        // COLLABORATION maps to 1.
        viewPager.setCurrentItem(pages.indexOf(activePage));

        getActivity().getActionBar().setDisplayUseLogoEnabled(false);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);

        return view;
    }

    private void initPages() {
        pages.clear();

        pages.add(CurrentCommunity.QUESTION);
        if (CustomLocale.isJapanese() == true) {
            pages.add(CurrentCommunity.COLLABORATION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarViewHelper.clearActionBar(this);
        setActionBar();
        getActivity().getActionBar().setTitle(R.string.community_title);
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reacts only to successful uploads, so a cancel leaves the stack as it is. After popping
        // everything, it pushes a new instance on the current tab, so the list is built again from
        // scratch.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_UPLOAD) {
            FragmentStack stack = getFragmentStack();
            stack.popAll();
            stack.push(CommunitySlidingFragment.newInstance(activePage));
        }
    }

    private void optionOnClick() {
        // Forwards the tap to the active tab's list; the null checks cover a tab whose fragment
        // has not yet been made primary.
        switch (activePage) {
            case QUESTION:
                if (questionFragment != null) {
                    questionFragment.onOptionTap();
                }
                break;
            case COLLABORATION:
                if (collaborationsFragment != null) {
                    collaborationsFragment.onOptionTap();
                }
                break;
        }
    }

	private void setActionBar() {
        // The custom view and its listeners are built once and reused on later resumes. Only the
        // layout params and setCustomView run each time, because onResume clears the action bar
        // first.
        if (actionBarView == null) {
            actionBarView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.community_list_action_bar, null);
            
            actionBarEditIcon = (LinearLayout) actionBarView.findViewById(R.id.upload_community_button);
            actionBarEditIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    // Users flagged by isRomUser go to ID registration, and logged-out users go to
                    // sign-up; only logged-in users reach an upload screen, chosen by the active
                    // tab.
                    if (LoginUser.isRomUser()) {
                        IdRegisterActivity.startIdRegisterActivity(CommunitySlidingFragment.this, 1200);
                    } else if (! LoginUser.isLoggedIn()) {
                        SignupActivity.startSignupActivity(CommunitySlidingFragment.this, 10);
                    } else {
                        if (activePage == CurrentCommunity.COLLABORATION) {
                            // Uses REQUEST_CODE_UPLOAD so that a successful post triggers the
                            // rebuild in onActivityResult.
                            CollaborationUpLoadAndEditActivity.startCollaborationUpLoadActivity(CommunitySlidingFragment.this, REQUEST_CODE_UPLOAD);
                        }else {
                            QuestionUpLoadActivity.startQuestionUpLoadActivity(CommunitySlidingFragment.this, REQUEST_CODE_UPLOAD);
                        }
                    }
				}
			});
            
            // Visibility is decided once, when the custom view is first built.
            actionBarOptionIcon = (LinearLayout) actionBarView.findViewById(R.id.dot_button);
            //未ログイン時やROMユーザー時は三点リーダを表示しない
            actionBarOptionIcon.setVisibility((LoginUser.isLoggedIn()&&!LoginUser.isRomUser())? View.VISIBLE:View.GONE);
            actionBarOptionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionOnClick();
                }
            });
        }
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT
        );
        getActivity().getActionBar().setCustomView(actionBarView, lp);
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
        // Clears the click listeners, whose anonymous classes hold references to this fragment.
        if (actionBarEditIcon != null) {
            actionBarEditIcon.setOnClickListener(null);
        }

        if (actionBarOptionIcon != null) {
            actionBarOptionIcon.setOnClickListener(null);
        }
    }

    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentStatePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            AbstractCommunityListFragment fragment;
            // Any entry other than QUESTION yields a collaboration list, and each call creates a
            // new fragment instance.
            switch (pages.get(position)) {
                case QUESTION:
                    fragment = new QuestionsFragment();
                    break;
                default:
                    fragment = new CollaborationsFragment();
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
            // Titles use the same mapping as getItem, so each tab label matches its page.
            switch (pages.get(position)) {
                case QUESTION:
                    title = getString(R.string.community_question_abbreviation);
                    break;
                default:
                    title = getString(R.string.community_collaboration_abbreviation);
            }

            return title;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Runs for the page the pager makes primary. It sends an analytics event, updates
            // activePage and stores the fragment reference that optionOnClick uses. The
            // collaboration tab also gets onTabActive, which shows its first-time tutorial.
            if (object instanceof CollaborationsFragment) {
                GAHelper.sendEvent("open_category", "Collaboration");
                activePage = CurrentCommunity.COLLABORATION;
                collaborationsFragment = (CollaborationsFragment) object;
                collaborationsFragment.onTabActive(getActivity());
            } else if (object instanceof QuestionsFragment){
                GAHelper.sendEvent("open_category", "Question");
                activePage = CurrentCommunity.QUESTION;
                questionFragment = (QuestionsFragment) object;
            } else {
                GLog.e("Community Tab Exception", "object isn't CommunityFragment");
            }
        }
    }
}
