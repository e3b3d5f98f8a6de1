/*
 * Hosts a user's profile as swipeable tabs for the profile, coordinates and items. The arguments
 * carry the first tab and either a full UserInfo or a bare User, plus an optional MyPageShare that
 * opens a share dialog. onCreateContentView takes one of two paths: with a UserInfo it calls
 * setUserInfo, which refreshes through LoginUser.fetch when the page is the logged-in user's own;
 * with a bare User it first fetches the UserInfo by id. Both paths end in startViewPager, which
 * builds the tab list from the counts and then attaches the adapter and the tab strip. The options
 * menu is enabled only once userInfo is known, and it offers sharing plus, for another user's
 * page, reporting and blocking.
 */
package jp.lanmezo.coordisnap.fragment.user;

import retrofit.RetrofitError;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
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
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.fragment.item.ProfileItemListFragment;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.MyPageShare;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.sectionedlistview.MyPrivateCoordiFragment;
import jp.lanmezo.coordisnap.sectionedlistview.NewCoordinateFragment;
import jp.lanmezo.coordisnap.sectionedlistview.UserCoordiFragment;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ShareActionUtils;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.SlidingTabLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * ユーザーごとの個別のフラグメントをまとめる親フラグメントです。
 */
public class ProfileSlidingTabFragment extends BaseFragment {

	public static final String INTENT_EXTRA_KEY_POSITION = "position";
    public static final String INTENT_EXTRA_KEY_USER_ONLY = "user_only";
    public static final String INTENT_EXTRA_KEY_USER_INFO = "user_info";
    public static final String INTENT_EXTRA_KEY_MYPAGE_SHARE = "mypage_share";
    /**
     * The declaration order matches the order initPages adds the tabs in.
     */
    public static enum CurrentGrid { PROFILE, COORDINATE, ITEM };
    private SlidingTabLayout slidingTabLayout;
    private ViewPager viewPager;
    private UserInfo userInfo = null;
    private User user = null;
    /**
     * Tabs in display order; an index in this list is the adapter position, and initPages rebuilds
     * it before each adapter is set.
     */
    private final ArrayList<CurrentGrid> pages = new ArrayList<CurrentGrid>();

    /**
     * プロフィールタブを初期表示にして生成します。
     *
     * @param user {@link jp.lanmezo.coordisnap.model.data.User}
     */
    public static ProfileSlidingTabFragment newInstance(User user) {
        return newInstance(CurrentGrid.PROFILE, user);
    }

    /**
     * Same as the User overload, but the full UserInfo skips the fetch by id.
     */
    public static ProfileSlidingTabFragment newInstance(UserInfo user) {
        return newInstance(CurrentGrid.PROFILE, user);
    }

    public static ProfileSlidingTabFragment newInstance(CurrentGrid initPosition, User user) {
    	Bundle args = getCommonBundle(initPosition);

        args.putString(INTENT_EXTRA_KEY_USER_ONLY, GsonUtil.toJSON(user));
        ProfileSlidingTabFragment f = new ProfileSlidingTabFragment();
        f.setArguments(args);
    	return f;
    }

    /**
     * Also carries a MyPageShare, which makes onCreateContentView show MyPageShareDialogFragment
     * over the profile.
     */
    public static ProfileSlidingTabFragment newInstance(CurrentGrid initPosition, User user, MyPageShare myPageShare) {
        Bundle args = getCommonBundle(initPosition);
        args.putString(INTENT_EXTRA_KEY_USER_ONLY, GsonUtil.toJSON(user));
        args.putString(INTENT_EXTRA_KEY_MYPAGE_SHARE, GsonUtil.toJSON(myPageShare));

        ProfileSlidingTabFragment f = new ProfileSlidingTabFragment();
        f.setArguments(args);
        return f;
    }


    public static ProfileSlidingTabFragment newInstance(CurrentGrid initPosition, UserInfo user) {
    	Bundle args = getCommonBundle(initPosition);
    	args.putString(INTENT_EXTRA_KEY_USER_INFO, GsonUtil.toJSON(user));
    	ProfileSlidingTabFragment f = new ProfileSlidingTabFragment();
    	f.setArguments(args);
    	return f;
    }

    /**
     * The first tab is stored as a serialized enum and read back in startViewPager.
     */
    private static Bundle getCommonBundle(CurrentGrid initPosition) {
    	Bundle args = new Bundle();
    	args.putSerializable(INTENT_EXTRA_KEY_POSITION, initPosition);
    	return args;
    }

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sliding_tab, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

    	// When both keys are present, the UserInfo argument wins and the User argument is not
    	// read.
    	String userInfoJson = getArguments().getString(INTENT_EXTRA_KEY_USER_INFO, null);
        if (userInfoJson != null) {
        	UserInfo ui = GsonUtil.fromJSON(userInfoJson, UserInfo.class);
            setUserInfo(ui);
            setHasOptionsMenu(true);
        } else {
        	String userOnlyJson = getArguments().getString(INTENT_EXTRA_KEY_USER_ONLY);
            user = GsonUtil.fromJSON(userOnlyJson, User.class);
            // The fetch is asynchronous; on an error, an empty result or a detached fragment, the
            // callback does nothing, so no tabs or menu appear.
            UserInfo.fetchById(user.userId, new UserInfo.OnFetchCompleteListener() {
				@Override
				public void onComplete(RetrofitError e, UserInfo userInfo) {
					if (e == null && userInfo != null && getActivity() != null) {
						ProfileSlidingTabFragment.this.userInfo = userInfo;
						ProfileSlidingTabFragment.this.userInfo.user = userInfo.user;
						setHasOptionsMenu(true);
                        startViewPager();
					}
				}
			});

        }

        // StringUtils.isNotEmpty rejects both a missing and an empty value, so only a real share
        // JSON opens the dialog.
        String myPageShareJson = getArguments().getString(INTENT_EXTRA_KEY_MYPAGE_SHARE, null);
        if (StringUtils.isNotEmpty(myPageShareJson)) {
            MyPageShare myPageShare = GsonUtil.fromJSON(myPageShareJson, MyPageShare.class);
            MyPageShareDialogFragment dialog = new MyPageShareDialogFragment(myPageShare);
            dialog.show(getFragmentManager(), "mypage_share");
        }

		return view;
	}

    private void setUserInfo(UserInfo setUserInfo) {
        userInfo = setUserInfo;
        user = userInfo.user;
        // If no one is logged in or the page belongs to someone else, the passed UserInfo is used
        // as is; for one's own page the data is reloaded and LoginUser's copy replaces it. A
        // failed reload leaves the pager unset.
        if (LoginUser.getUserInfo() == null || userInfo.user.userId != LoginUser.getUserInfo().user.userId) {
            startViewPager();
        } else {
            LoginUser.fetch(new LoginUser.OnCompleteListener() {
                @Override
                public void onComplete(RetrofitError error) {
                    if (error == null) {
                        userInfo = LoginUser.getUserInfo();
                        user = userInfo.user;
                        startViewPager();
                    }
                }
            });
        }
    }

    private void startViewPager() {
        initPages();
        // indexOf returns -1 when initPages left the first tab out, for example ITEM for another
        // user with no items.
        CurrentGrid init = (CurrentGrid) getArguments().getSerializable(INTENT_EXTRA_KEY_POSITION);

        // The adapter needs the child fragment manager, so the pager is set up only while the
        // fragment is attached to a BaseActivity.
        if (getBaseActivity() != null) {
            viewPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager()));
            viewPager.setCurrentItem(pages.indexOf(init));
            slidingTabLayout.setViewPager(viewPager);
        }
    }


	/**
	 * Does nothing before the view has been created; a tab missing from pages gives an index of
	 * -1.
	 */
	public void setCurrentItem(CurrentGrid page) {
		if (viewPager != null) {
			viewPager.setCurrentItem(pages.indexOf(page));
		}
	}

	@Override
    public void onResume() {
        super.onResume();
        // One's own page is titled with my_page; any other profile uses title_profile filled with
        // the user's name.
        ActionBarViewHelper.setTitle(this,
        		LoginUser.isLoginUser(user.userId) ? getString(R.string.my_page): getString(R.string.title_profile, user.userName));
    }

	private void initPages() {
        pages.clear();

        pages.add(CurrentGrid.PROFILE);
        // Example: another user with 0 coordinates and 3 items gives [PROFILE, ITEM], so ITEM is
        // at index 1. On one's own page a user for whom isRomUser() is false always gets all three
        // tabs.
        if (userInfo.count.coordinate > 0 || (isMyPage() && !userInfo.user.isRomUser())) pages.add(CurrentGrid.COORDINATE);
        if (userInfo.count.item > 0       || (isMyPage() && !userInfo.user.isRomUser())) pages.add(CurrentGrid.ITEM);

        // With the profile tab alone there is nothing to switch between, so the tab strip is
        // hidden.
        if (pages.size() == 1) {
        	slidingTabLayout.setVisibility(View.GONE);
        }
	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (pages.get(position)) {
            // UserFragment is handed a reference to this fragment in addition to the UserInfo.
            case PROFILE  : { UserFragment f = new UserFragment(userInfo); f.profileSlidingTabFragment = ProfileSlidingTabFragment.this; return f; }
            // One's own coordinates come from MyPrivateCoordiFragment; another user's are loaded
            // by id and name.
            case COORDINATE: return isMyPage() ? MyPrivateCoordiFragment.newInstance() : UserCoordiFragment.newInstance(user.userId, user.userName);
            case ITEM: return ProfileItemListFragment.newInstance(user);
            default       : return new NewCoordinateFragment();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	String title = "プロフィール";

        	// getString needs an attached activity, so a detached fragment gets empty titles;
        	// otherwise counts are appended, such as "(12)" for 12 coordinates.
        	if (getActivity() == null) {
        		title = "";
        	} else {
	            switch (pages.get(position)) {
	            case PROFILE  : title = getString(R.string.profile); break;
	            case COORDINATE: title = getString(R.string.search_coordi_tag)+ "(" + userInfo.count.coordinate + ")"; break;
	            case ITEM      : title = getString(R.string.item) + "(" + userInfo.count.item + ")"; break;
	            }
        	}

        	return title;
        }
	}

	@Override
	protected void removeListenersAndAdapters(View contentView) {
		ListenerRemover.removeOnClickListenersAndAdapters(contentView);
	}

	private boolean isMyPage() {
		// False until userInfo is known, so during loading the page counts as someone else's.
		return userInfo == null ? false : LoginUser.isLoginUser(userInfo.user.userId);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// One's own page or a logged-out viewer gets only the share menu; otherwise the report
		// menu is added, and the block entry reads "unblock" when the user is already blocked.
		if (isMyPage() || !LoginUser.isLoggedIn()) {
			inflater.inflate(R.menu.share_menu, menu);
		} else {
			inflater.inflate(R.menu.share_and_report_menu, menu);
			MenuItem item = menu.findItem(R.id.block);
			if (item != null && userInfo != null && userInfo.blocking) {
				item.setTitle(R.string.unblock);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item handled here returns true; other ids fall through to the superclass.
        boolean rtn = true;
		switch (item.getItemId()) {
		case R.id.share_by_browser: ShareActionUtils.openBrowser(getActivity(), userInfo.webUrl); break;
		case R.id.copy_url        : ShareActionUtils.copyUrlToClipBoard(getActivity(), userInfo.webUrl); break;
		case R.id.share_page      : ShareActionUtils.openAnyApplications(getActivity(), userInfo.webUrl); break;
		case R.id.report_violation_user:
			// The user id is formatted into the report URL and the page is pushed as a
			// WebViewFragment.
			getFragmentStack().push(WebViewFragment.newInstance(String.format(Constants.PAGE_URL_USER_PEPORT_VIOLATION, user.userId), getString(R.string.title_report_violation_user)));
			break;
		case R.id.block:
			// Blocking asks for confirmation first, while unblocking runs straight away; in both
			// cases the menu title changes only when the request succeeds.
			if (userInfo != null && !userInfo.blocking) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.confirm_block);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						long userId = userInfo.user.userId;

						userInfo.block(userId, new UserInfo.OnCompleteListener() {
							@Override
							public void onComplete(Throwable error) {
								if (error == null) {
	                				// item is final so that this callback, which runs later, can
	                				// update the same menu entry.
	                				item.setTitle(R.string.unblock);
								}
							}
						});
					}
				});
				builder.setNegativeButton(R.string.no, new DialogDismisser());
				builder.show();
			} else if (userInfo != null) {
				long userId = userInfo.user.userId;

				userInfo.unblock(userId, new UserInfo.OnCompleteListener() {
					@Override
					public void onComplete(Throwable error) {
						if (error == null) {
							item.setTitle(R.string.block);
						}
					}
				});
			}
			break;
        default: rtn = super.onOptionsItemSelected(item);
		}

        return rtn;
	}
}
