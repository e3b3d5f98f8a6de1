/*
 * The main activity hosts a navigation drawer and a content frame, and it manages the fragments in
 * that frame through FragmentStack and the support FragmentManager. On a fresh start it starts
 * analytics, loads the image loader and views, and picks the first screen: the tutorial on first
 * boot, otherwise pushed content, a deep link, or the home grid. Push payloads arrive either in
 * the launch intent or through onNewIntent. After a one-second timer they are routed by the string
 * extra "t", and several targets fetch data from the API first and open their fragment only on
 * success. The static instance field and Application.isInForeground are shared with other classes
 * and are set and cleared across the lifecycle callbacks. Back presses go to the drawer first,
 * then the current fragment, then the back stack, and finally a leave confirmation.
 */
package jp.lanmezo.coordisnap.activity;

import retrofit.RetrofitError;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.apsalar.sdk.Apsalar;
import com.facebook.appevents.AppEventsLogger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.PushServiceHelper;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.BaseFragment;
import jp.lanmezo.coordisnap.fragment.FragmentStack;
import jp.lanmezo.coordisnap.fragment.LeftMenuFragment;
import jp.lanmezo.coordisnap.fragment.UsersListSlidingFragment;
import jp.lanmezo.coordisnap.fragment.WebViewFragment;
import jp.lanmezo.coordisnap.community.CollaborationDetailFragment;
import jp.lanmezo.coordisnap.community.QuestionDetailFragment;
import jp.lanmezo.coordisnap.fragment.detail.DetailCoordiFragment;
import jp.lanmezo.coordisnap.fragment.grid.SearchCoordiResultFragment;
import jp.lanmezo.coordisnap.fragment.home.CoordiSlidingTabFragment;
import jp.lanmezo.coordisnap.fragment.home.CoordiSlidingTabFragment.CurrentGrid;
import jp.lanmezo.coordisnap.fragment.list.ThankYouUserFragment;
import jp.lanmezo.coordisnap.tutorial.TutorialActivity;
import jp.lanmezo.coordisnap.fragment.user.ProfileSlidingTabFragment;
import jp.lanmezo.coordisnap.model.Information;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.model.PushInformation;
import jp.lanmezo.coordisnap.model.api.APITypedClient;
import jp.lanmezo.coordisnap.model.api.NoOpHandler;
import jp.lanmezo.coordisnap.model.data.AdDetail;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.model.data.DetailCoordinateResultWrapper;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.ImageLoader;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.RateThisApp;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;
import jp.lanmezo.coordisnap.view.CustomProgressDialog;
import jp.lanmezo.coordisnap.view.DialogDismisser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class BaseActivity extends FragmentActivity {

    /**
     * Static handle to the live activity, assigned in the constructor and set to null in
     * onDestroy, so callers outside must allow for null.
     */
    public static BaseActivity instance;

    /**
     * Boolean intent extra keys: OPENED_FROM_PUSH marks a notification launch, and
     * OPENED_FROM_PUSH_DIALOG marks a launch through PushDialogActivity.
     */
    public static final String OPENED_FROM_PUSH = "OPENFG";
    public static final String OPENED_FROM_PUSH_DIALOG = "CLOSEDD";

    /**
     * Built at field initialisation with this activity and the content frame id; every
     * open*Fragment method below pushes its screen onto it.
     */
    private FragmentStack fragmentStack = new FragmentStack(this, R.id.content_frame);
    private LeftMenuFragment leftMenuFragment;

    public final static int TUTORIAL_REQUEST = 1001;
    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;

    private CustomProgressDialog mDialog;
    /**
     * True only after openContentFromDeepLink handled the launch URI; onBackPressed then finishes
     * the activity at the last back stack entry instead of asking to leave.
     */
    private boolean fromDeepLink;
    /**
     * Set when a push dialog intent arrives; the next onResume resets it and clears the
     * keyguard-dismiss and show-when-locked window flags.
     */
    private boolean needsToLetGoLock;

    public BaseActivity() {
        instance = this;
        fromDeepLink = false;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        GLog.d("Lifecycle", "Activity onNewIntent");
        // A push coming through the dialog activity closes that dialog first, so only this
        // activity stays on screen.
        if (intent.getBooleanExtra(BaseActivity.OPENED_FROM_PUSH_DIALOG, false)) {
            needsToLetGoLock = true;
            if (PushDialogActivity.instance != null) {
                PushDialogActivity.instance.finishUp();
            }
        }
        // open the pushed content after a short delay, on the main thread
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openContentFromPush(intent);
                    }
                });
            }
        }, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GLog.d("Lifecycle", "Activity onCreate");

        Apsalar.startSession(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");
        Apsalar.setFBAppId(getString(R.string.facebook_app_id));
        Apsalar.event("起動");

        AdDetail.initIQonNativeAd(getApplicationContext());

        // The launch intent gets the same dialog clean-up that onNewIntent gives later intents.
        if (getIntent().getBooleanExtra(BaseActivity.OPENED_FROM_PUSH_DIALOG, false)) {
            if (PushDialogActivity.instance != null) {
                PushDialogActivity.instance.finishUp();
            }
        }

        refreshLocale();

        ImageLoader.initImageLoader(getApplicationContext());
        initViews();
        // Content is chosen only on a fresh start; after recreation the FragmentManager restores
        // its fragments, and opening content again would replace them.
        if (savedInstanceState == null) {
            openContent();
        }

        updateLoggedInUserInfo();
        registerServices();
        PropertiesInfo.fetchAndUpdate();
    }

    /**
     * Fetches the login user again only when one is logged in, and the drawer menu reapplies the
     * login state whether or not the fetch returned an error; leftMenuFragment is already set
     * because initViews runs earlier in onCreate.
     */
    private void updateLoggedInUserInfo() {
        // if we know about the logged in user, fetch their info again to get the latest
        if (LoginUser.isLoggedIn()) {
            LoginUser.fetch(new LoginUser.OnCompleteListener() {
                @Override
                public void onComplete(RetrofitError error) {
                    leftMenuFragment.applyLoginState();
                }
            });
        }
    }

    // refreshes the locale-dependent URLs
    private void refreshLocale() {
        Constants.refreshUrl();
    }

    @Override
    public void onResume() {
        GLog.d("Lifecycle", "Activity onResume");
        super.onResume();
        GLog.d("Lifecycle", String.valueOf(getIntent().getBooleanExtra(OPENED_FROM_PUSH, false)));

        Information.INSTANCE.refresh();

        PreferencesUtils.removeHasActivities();
        try {
            AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        } catch (IllegalStateException e) {
            GLog.d("BaseActivity", "Facebook Setting Exception again!");
        }

        // showCustomDialog reads this flag; it is true between onResume and onPause.
        Application.isInForeground = true;

        // The keyguard flags are cleared only once, for the resume that follows a push dialog
        // intent.
        if (needsToLetGoLock) {
            needsToLetGoLock = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Whatever result the tutorial returns, the home grid becomes the new root and the back
        // stack is emptied.
        if (requestCode == TUTORIAL_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            setRootFragment(CoordiSlidingTabFragment.newInstance(CurrentGrid.HOME));
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        Apsalar.unregisterApsalarReceiver();
        Application.isInForeground = false;
    }

    @Override
    public void onDestroy() {
        instance = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back handling order: close an open drawer, else let the current fragment consume the
        // press, else pop or leave.
        if (this.mDrawerLayout.isDrawerOpen(mDrawerView)) {
            this.mDrawerLayout.closeDrawer(mDrawerView);
        } else {
            boolean consumed = false;
            if (BaseFragment.current != null) {
                consumed = BaseFragment.current.onBackPressed();
            }
            if (!consumed) {
                // Example: a session started by a handled deep link with one back stack entry
                // finishes directly, and the leave dialog is skipped.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1 && this.fromDeepLink) {
                    finish();
                } else if (!popCurrentFragment()) {
                    showLeaveDialog();
                }
            }
        }
    }

    /**
     * Returns true only if a back stack entry was popped, synchronously.
     */
    public boolean popCurrentFragment() {
        return getSupportFragmentManager().popBackStackImmediate();
    }

    private void showLeaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.leave);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BaseActivity.this.finish();
            }
        });
        // The negative button only closes the dialog through DialogDismisser, and the activity
        // stays open.
        builder.setNegativeButton(R.string.no, new DialogDismisser());
        builder.show();
    }


    private void initViews() {
        setContentView(R.layout.content_frame);
        setMenuFragment();

    }

    /**
     * True only when the push extra is set and the intent was not relaunched from the recent tasks
     * list, so reopening from history does not replay a notification.
     */
    private boolean openedFromPush(final Intent intent) {
        boolean notStartedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
        boolean fromPush = intent.getBooleanExtra(BaseActivity.OPENED_FROM_PUSH, false);
        return notStartedFromHistory && fromPush ? true : false;
    }

    /**
     * The home grid is made root first, so a home base exists before the tutorial, pushed content
     * or deep link opens over it.
     */
    private void openContent() {

        setRootFragment(CoordiSlidingTabFragment.newInstance(CurrentGrid.HOME));

        // First boot is read from the "ALREADY_BOOT" preference key, and the tutorial result is
        // handled in onActivityResult under TUTORIAL_REQUEST.
        if (isFirstBoot()) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivityForResult(intent, TUTORIAL_REQUEST);
        } else if (openedFromPush(getIntent())) {

            GAHelper.sendScreenNameAndEvent(BaseActivity.this, "Start From Notification");
            Apsalar.event("プッシュ起動");
            // open the pushed content after a short delay, on the main thread
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openContentFromPush(getIntent());
                        }
                    });
                }
            }, 1000);

        } else if (openContentFromDeepLink(getIntent())) {
            this.fromDeepLink = true;
        } else {
            setRootFragment(CoordiSlidingTabFragment.newInstance(CurrentGrid.HOME));
        }
    }

    public void closeDrawer() {
        this.mDrawerLayout.closeDrawers();
    }

    /**
     * Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry, and
     * the replace is not added to the back stack, so the given fragment becomes the base of
     * navigation; the drawer is closed too.
     */
    public void setRootFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.content_frame, fragment).commit();

        this.mDrawerLayout.closeDrawers();
    }

    // opens the screen selected by the push type extra "t"
    private void openContentFromPush(final Intent intent) {
        if (intent.getBooleanExtra(OPENED_FROM_PUSH, false)) {
            APITypedClient<JustMessage> client = new APITypedClient<JustMessage>() {
            };

            RequestParams param = new RequestParams();
            param.put("code", intent.getStringExtra(PushInformation.KEY_TRACKING_CODE));
            client.get("/remote-notification-tracking/open", param, JustMessage.class);
        }

        String pushType = intent.getStringExtra("t");
        // A missing type becomes the empty string so the string switch does not throw, and it
        // falls through to the popular grid.
        if (pushType == null) {
            pushType = "";
        }
        switch (pushType) {
            case "4":
            case "7": {
                // Example: t="7" with c="123" opens coordinate 123, while a missing or non-numeric
                // c gives 0, which openDetailCoordiFragment ignores.
                int coordinateId = this.getIntValueFromIntent(intent, "c", 0);
                openDetailCoordiFragment(coordinateId);
                break;
            }

            case "3": {
                int userId = this.getIntValueFromIntent(intent, "u", 0);
                openUserFragment(userId);
                break;
            }

            case "1": {
                int informationId = this.getIntValueFromIntent(intent, "i", 0);
                openInformationWebViewFragment(informationId);
                break;
            }

            case "13":
            case "9": {
                int bbsThreadId = this.getIntValueFromIntent(intent, "b", 0);
                openBbsFragment(bbsThreadId);
                break;
            }

            case "11": {
                openPickupUsersFragment();
                break;
            }

            case "14": {
                openThankyouFragment();
                break;
            }

            case "15": {
                StandardFragmentBaseActivity.finishAllActivities();

                // Here extra "u" carries a URL, whereas type "3" reads the same key as a numeric
                // user id.
                String url = intent.getStringExtra("u");
                if (StringUtils.isEmpty(url)) {
                    GLog.e("Push", "URL parameter is empty.");
                    url = Constants.PAGE_URL_INFORMATION; //open information if does not have parameter
                }
                fragmentStack.push(WebViewFragment.newInstance(url));
                break;
            }

            default: {
                openPopularCoordiFragment();
                break;
            }

        }
    }

    /**
     * NumberUtils.isNumber is false for null, so a missing key yields defaultValue; for example,
     * key "u" holding "42" returns 42.
     */
    private int getIntValueFromIntent(Intent intent, String key, int defaultValue) {
        String tmp = intent.getStringExtra(key);
        return NumberUtils.isNumber(tmp) ? Integer.parseInt(tmp) : defaultValue;
    }

    private void openThankyouFragment() {
        // Each open method calls finishAllActivities before pushing, so the new screen is shown in
        // this activity.
        StandardFragmentBaseActivity.finishAllActivities();
        Fragment fragment = new ThankYouUserFragment();
        fragmentStack.push(fragment);
    }

    private void openPickupUsersFragment() {
        StandardFragmentBaseActivity.finishAllActivities();
        Fragment fragment = UsersListSlidingFragment.newInstance();
        fragmentStack.push(fragment);
    }

    private void openPopularCoordiFragment() {
        StandardFragmentBaseActivity.finishAllActivities();
        CoordiSlidingTabFragment fragment = CoordiSlidingTabFragment.newInstance(CurrentGrid.POPULAR);
        fragmentStack.push(fragment);
    }

    /**
     * An id of zero is ignored. Otherwise the coordinate is requested with good_max set to 50, and
     * only onSuccess closes other activities and pushes the detail screen, so nothing here runs on
     * a failed request.
     */
    public void openDetailCoordiFragment(int coordinateId) {
        if (coordinateId != 0) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("good_max", "50");

            new APITypedClient<DetailCoordinateResultWrapper>(new NoOpHandler()) {
                @Override
                protected void onSuccess(DetailCoordinateResultWrapper res) {
                    StandardFragmentBaseActivity.finishAllActivities();
                    Fragment fragment = DetailCoordiFragment.newInstance(res.coordinate);
                    fragmentStack.push(fragment);
                }
            }.get("/pic/coordinate/" + coordinateId, requestParams, DetailCoordinateResultWrapper.class);
        }
    }

    /**
     * The search option is marked as opened from a deep link before the result screen is built;
     * searchWord may be null when the keyword parameter is absent.
     */
    private void openSearchCoordiFragmentFromDeepLink(String searchWord) {
        SearchOption option = new SearchOption();
        option.setText(searchWord);
        option.setOpenedFromDeepLink(true);
        Fragment fragment = SearchCoordiResultFragment.newInstance(option);
        fragmentStack.push(fragment);
    }

    /**
     * As with the detail screen, a zero id does nothing, and the profile opens only after the user
     * detail request succeeds.
     */
    public void openUserFragment(int userId) {
        if (userId != 0) {
            new APITypedClient<UserInfo>(new NoOpHandler()) {
                @Override
                protected void onSuccess(UserInfo userInfo) {
                    StandardFragmentBaseActivity.finishAllActivities();
                    Fragment fragment = ProfileSlidingTabFragment.newInstance(ProfileSlidingTabFragment.CurrentGrid.PROFILE, userInfo);
                    fragmentStack.push(fragment);
                }
            }.get("/user/detail/" + userId, UserInfo.class);
        }
    }

    private void openInformationWebViewFragment(int infoId) {
        // Example: infoId 5 gives PAGE_URL_INFORMATION + "/?id=5", while 0 gives the information
        // page itself.
        String url = (infoId == 0 ? Constants.PAGE_URL_INFORMATION : Constants.PAGE_URL_INFORMATION + "/?id=" + infoId);

        StandardFragmentBaseActivity.finishAllActivities();

        Fragment fragment = WebViewFragment.newInstance(url, getString(R.string.information));
        fragmentStack.push(fragment);
    }

    /**
     * A fetched thread opens only when its category is question or collaboration; a null thread or
     * any other category leaves the screen unchanged.
     */
    public void openBbsFragment(int threadId) {
        if (threadId != 0) {

            new APITypedClient<BbsThreadResultWrapper>(new NoOpHandler()) {
                @Override
                protected void onSuccess(BbsThreadResultWrapper result) {
                    if (result.bbsThread != null) {
                        BbsThread bbsThread = result.bbsThread;
                        if (bbsThread.isQuestionCategory()) {
                            StandardFragmentBaseActivity.finishAllActivities();
                            Fragment fragment = QuestionDetailFragment.newInstance(bbsThread);
                            fragmentStack.push(fragment);
                        } else if (bbsThread.isCollaborationCategory()) {
                            StandardFragmentBaseActivity.finishAllActivities();
                            Fragment fragment = CollaborationDetailFragment.newInstance(bbsThread);
                            fragmentStack.push(fragment);
                        }
                    }
                }

            }.get("/bbs-threads/get/" + threadId, BbsThreadResultWrapper.class);
        }
    }

    private void registerServices() {
        PushServiceHelper.register();
    }


    /**
     * Needs setContentView to have run already, since the drawer views and the left menu fragment
     * are looked up in the content_frame layout.
     */
    private void setMenuFragment() {
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mDrawerView = findViewById(R.id.left_drawer);

        leftMenuFragment = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer);

        // The toggle invalidates the options menu each time the drawer settles open or closed, so
        // the menu is rebuilt for the new state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.search, R.string.popular_order) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        ActionBarViewHelper.inital(this);
    }

    public FragmentStack getFragmentStack() {
        return this.fragmentStack;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The rating prompt is tracked and may be shown only in builds for Play.
        if (Application.isBuiltForPlay()) {
            RateThisApp.onStart(this);
            RateThisApp.showRateDialogIfNeeded(this);
        }
    }

    // opens the content for a deep link uri; returns whether the host was handled
    private boolean openContentFromDeepLink(Intent intent) {
        boolean fromDeepLink = false;

        Uri uri = intent.getData();
        if (uri != null) {

            String host = uri.getHost();
            GAHelper.sendDeepLinkEvent(host, uri.toString());

            switch (host) {
                case "home":
                    Fragment frgment = CoordiSlidingTabFragment.newInstance(CurrentGrid.HOME);
                    fragmentStack.push(frgment);
                    GAHelper.sendDeepLinkEvent(host, uri.toString());
                    fromDeepLink = true;
                    break;

                case "search":
                    String searchWord = uri.getQueryParameter("keyword");
                    openSearchCoordiFragmentFromDeepLink(searchWord);
                    GAHelper.sendDeepLinkEvent(host, uri.toString());
                    fromDeepLink = true;
                    break;

                case "profile":
                    String userId = uri.getQueryParameter("user_id");
                    if (NumberUtils.isNumber(userId)) {
                        openUserFragment(NumberUtils.toInt(userId));
                        GAHelper.sendDeepLinkEvent(host, uri.toString());
                        fromDeepLink = true;
                    }
                    break;

                case "detail":
                    String coordinateId = uri.getQueryParameter("coordinate_id");
                    if (NumberUtils.isNumber(coordinateId)) {
                        openDetailCoordiFragment(NumberUtils.toInt(coordinateId));
                        GAHelper.sendDeepLinkEvent(host, uri.toString());
                        fromDeepLink = true;
                    }
                    break;

                case "bbs_thread":
                    String threadId = uri.getQueryParameter("bbs_thread_id");
                    if (NumberUtils.isNumber(threadId)) {
                        openBbsFragment(NumberUtils.toInt(threadId));
                        GAHelper.sendDeepLinkEvent(host, uri.toString());
                        fromDeepLink = true;
                    }
                    break;

                case "pointtown":
                    // With a non-empty gid, a GET carrying that gid is sent to the partner launch
                    // URL, its response is left to the default handler, and the home grid is
                    // opened.
                    if (StringUtils.isNotEmpty(uri.getQueryParameter("gid"))) {
                        String url = String.format("http://www.pointtown.com/ptu/api/appuser/launch_pt.do?gid=%s", uri.getQueryParameter("gid"));
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.get(url, new AsyncHttpResponseHandler());
                        Fragment fragmentPoint = CoordiSlidingTabFragment.newInstance(CurrentGrid.HOME);
                        fragmentStack.push(fragmentPoint);
                        GAHelper.sendDeepLinkEvent(host, uri.toString());
                        fromDeepLink = true;
                    }
                    break;
            }
        }

        return fromDeepLink;
    }

    /**
     * The dialog is created once and reused. It is shown only when requested while the app is in
     * the foreground, and every other call dismisses it, so a show request made in the background
     * hides the dialog.
     */
    public void showCustomDialog(boolean isDspFg) {
        if (mDialog == null) {
            mDialog = new CustomProgressDialog(this);
        }

        if (isDspFg && Application.isInForeground) {
            mDialog.show();
        } else {
            mDialog.dismiss();
        }
    }


    private boolean isFirstBoot() {
        return PreferencesUtils.isFirstTimeKey("ALREADY_BOOT");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after onCreate restores state, so the drawer indicator matches whether
        // the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // The toggle consumes the home icon press to open or close the drawer; any other item
        // closes the drawers first and is passed to the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            res = true;
        } else {
            this.mDrawerLayout.closeDrawers();
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
