/*
 * Shows a user's profile screen as swipeable tabs built from a page list that depends on whether
 * the viewed user is the logged-in one. Callers start it through the static startActivity
 * overloads, which put into the intent either a full UserInfo as JSON, a User as JSON or a bare
 * id, plus the page to open. onCreate either uses the UserInfo directly or resolves an id and
 * fetches the UserInfo asynchronously. Once userInfo is set, loadView builds the pages, binds the
 * pager and tabs, sets up the toolbar menu and starts an app-index view that onStop ends. Edits,
 * deletions and uploads reported to onActivityResult are shown by relaunching the screen on the
 * matching tab and finishing this one.
 */
package jp.lanmezo.coordisnap.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.chat.ChattingUserListFragment;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.data.User;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.recyclerview.fragment.MyPrivateCoordinateGridFragment;
import jp.lanmezo.coordisnap.recyclerview.fragment.ProfileItemGridFragment;
import jp.lanmezo.coordisnap.recyclerview.fragment.UserCoordinateGridFragment;
import jp.lanmezo.coordisnap.upload.UploadCoordinateOrItemSelectActivity;
import jp.lanmezo.coordisnap.util.FragmentPagerAdapterGAScreenView;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.ShareActionUtils;
import jp.lanmezo.coordisnap.view.DialogDismisser;
import jp.lanmezo.coordisnap.view.FloatingActionButtonViewHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;
import jp.lanmezo.coordisnap.webview.WebViewActivity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import retrofit.RetrofitError;

public class UserActivity extends AppCompatActivity {

    private static final String TAG = "UserActivity";
    /**
     * Intent extra keys for the three ways of naming the user; onCreate checks USER_INFO_KEY
     * first, and getUserIdFromIntent tries USER_KEY, then USER_ID_KEY, then the data URI.
     */
    private static final String USER_KEY = "user_json";
    private static final String USER_ID_KEY = "user_id";
    private static final String USER_INFO_KEY = "user_info_json";
    private static final String INTENT_EXTRA_KEY_MYPAGE_SHARE = "intent_extra_key_mypage_share";
    public static final String OPEN_PAGE = "OPEN_PAGE";
    public static final String PROFILE_EDIT_FINISH_BROADCAST = "profile_edit_finish_broadcast";
    /**
     * Non-null only between setAppIndex and onStop, so it marks an app-index view that still needs
     * viewEnd and a client disconnect.
     */
    private Uri appIndexUri;
    private GoogleApiClient googleApiClient;

    /**
     * Does nothing on another user's profile; the edit screen's result comes back under
     * REQUEST_CODE_EDIT_PROFILE, which reloads the profile.
     */
    public void openProfileEdit() {
        if (isMyPage()) {
            ProfileEditActivity.startActivity(userInfo, UserActivity.this, REQUEST_CODE_EDIT_PROFILE);
        }
    }

    public void startSignApActivity() {
        SignupActivity.startSignupActivity(this, REQUEST_CODE_LOGIN);
    }

    /**
     * Shares REQUEST_CODE_EDIT_PROFILE with openProfileEdit, so a successful registration also
     * reloads userInfo from LoginUser and restarts on the profile tab.
     */
    public void startRegister() {
        IdRegisterActivity.startIdRegisterActivity(this, REQUEST_CODE_EDIT_PROFILE);
    }

    /**
     * Tab kinds; initPages decides which of them appear and in what order, and that order sets
     * each tab's pager position.
     */
    public enum Page {
        PROFILE,
        COORDINATE,
        ITEM,
        CHAT_LIST
    }

    private static final int RESULT = 123;
    public static final int REQUEST_CODE_EDIT_PROFILE = 808;
    public static final int REQUEST_CODE_LOGIN = 809;

    public static void startActivity(Activity activity, int userId) {
        startActivity(activity, userId, Page.PROFILE);
    }

    /**
     * An id of zero launches nothing at all. The int id is stored with putLong so that
     * getLongExtra in getUserIdFromIntent reads it back.
     */
    public static void startActivity(Activity activity, int userId, @NonNull UserActivity.Page page) {
        if (userId != 0) {
            Bundle bundle = new Bundle();
            bundle.putLong(USER_ID_KEY, userId);
            bundle.putSerializable(OPEN_PAGE, page);
            startActivityWithBundle(activity, bundle);
        }
    }

    public static void startActivity(@NonNull Activity activity, @NonNull User user) {
        startActivity(activity, user, Page.PROFILE);
    }

    /**
     * Only the user's id is taken from this JSON on arrival; the full UserInfo is then fetched
     * from the server.
     */
    public static void startActivity(@NonNull Activity activity, @NonNull User user, @NonNull UserActivity.Page page) {
        Bundle bundle = new Bundle();
        bundle.putString(USER_KEY, GsonUtil.toJSON(user));
        bundle.putSerializable(OPEN_PAGE, page);
        startActivityWithBundle(activity, bundle);
    }

    public static void startActivity(@NonNull Activity activity, @NonNull UserInfo userInfo) {
        startActivity(activity, userInfo, Page.PROFILE);
    }

    /**
     * The one entry that skips the network fetch, since onCreate parses this JSON and calls
     * loadView at once; restartActivity uses it.
     */
    public static void startActivity(@NonNull Activity activity, @NonNull UserInfo userInfo, @NonNull UserActivity.Page page) {
        Bundle bundle = new Bundle();
        bundle.putString(USER_INFO_KEY, GsonUtil.toJSON(userInfo));
        bundle.putSerializable(OPEN_PAGE, page);
        startActivityWithBundle(activity, bundle);
    }

    /**
     * Launched for a result, so the calling activity receives request code RESULT (123) when this
     * screen finishes.
     */
    private static void startActivityWithBundle(@NonNull Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, UserActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, RESULT);
    }

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MyFragmentPagerAdapter adapter;
    /**
     * Ordered page list shared by initPages, movePage and the adapter; it must be filled before
     * the adapter is attached, because getCount and getItem read it.
     */
    private final ArrayList<Page> pages = new ArrayList<>();
    private UserInfo userInfo = new UserInfo();

    public static final int REQUEST_CODE_UPLOAD = 810;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(this.getClass().getSimpleName());
        setContentView(R.layout.activity_user);

        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        // With an empty JSON string the error is only logged, so the screen stays open with no
        // pages and no toolbar setup.
        if (getIntent().hasExtra(USER_INFO_KEY)) {
            String json = getIntent().getStringExtra(USER_INFO_KEY);
            if (StringUtils.isEmpty(json)) {
                GLog.e(TAG, "ユーザー情報が取得できなかった");
            } else {
                userInfo = GsonUtil.fromJSON(json, UserInfo.class);
                loadView();
            }
        } else {
            // With no id from any source the activity closes at once.
            long userId = getUserIdFromIntent();
            if (userId == 0) {
                GLog.d(TAG, "user_id is zero.");
                finish();
            } else {
                fetch(userId);
            }
        }
    }

    public void startUploadActivity() {
        UploadCoordinateOrItemSelectActivity.startUploadSelectActivity(this, UPLOAD_RESULT);
    }

    @Override
    public void onStop() {
        // Ends the view started in setAppIndex and clears the URI so that a second onStop skips
        // this block; setAppIndex runs only from loadView, so a later onStart does not start a new
        // view.
        if (appIndexUri != null) {
            GLog.d("AppIndex", "stop: " + appIndexUri.toString());
            AppIndex.AppIndexApi.viewEnd(googleApiClient, this, appIndexUri);
            googleApiClient.disconnect();
            appIndexUri = null;
        }
        super.onStop();
    }

    private void fetch(long userId) {
        UserInfo.fetchById(userId, new UserInfo.OnFetchCompleteListener() {
            @Override
            public void onComplete(RetrofitError error, UserInfo info) {
                // A success needs both no error and a non-null info. Only an error with no HTTP
                // response (for example a network failure) shows a toast; a server error with a
                // response, or a null info with no error, leaves the screen empty without a
                // message.
                if (error == null && info != null) {
                    userInfo = info;
                    loadView();
                } else if (error != null && error.getResponse() == null) {
                    Toast.makeText(UserActivity.this, UserActivity.this.getString(R.string.api_error_body), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void loadView() {
        // initPages has to run before setAdapter, because the adapter reports pages.size() as its
        // count.
        initPages();
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Runs after the adapter is attached so the page positions it looks up exist in the pager.
        movePageIfFirstOpen();

        setToolbar();
        setAppIndex();
        // The upload button is added only on the logged-in user's own page and only when isRomUser
        // is false.
        if (isMyPage() && !userInfo.user.isRomUser()) {
            FloatingActionButtonViewHelper.initialize(this, R.drawable.icon_upload, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUploadActivity();
                }
            });
        }
    }

    private void movePageIfFirstOpen() {
        // The extra is removed once it is read, so the requested page is applied only once per
        // intent.
        if (getIntent().hasExtra(OPEN_PAGE)) {
            UserActivity.Page page = (UserActivity.Page) getIntent().getSerializableExtra(OPEN_PAGE);
            getIntent().removeExtra(OPEN_PAGE);
            movePage(page);
        }
    }

    private void setToolbar() {
        final UserActivity activity = this;
        Toolbar toolbar = ToolbarInitializeHelper.initialize(this, "");
        if (toolbar != null) {
            // Other users who are not brands or official models get the share-and-report menu, but
            // only while someone is logged in; everyone else, including the owner, gets the
            // share-only menu.
            if (!isMyPage() && LoginUser.isLoggedIn() && !userInfo.user.isBrandOrOfiicialModel()) {
                if (LoginUser.isLoggedIn()) {
                    toolbar.inflateMenu(R.menu.toolbar_share_and_report);
                    MenuItem blockMenu = toolbar.getMenu().findItem(R.id.block);
                    // The block item starts with its default title and shows unblock when the
                    // viewed user is already blocked.
                    if (blockMenu != null && userInfo != null) {
                        if (userInfo.blocking) {
                            blockMenu.setTitle(R.string.unblock);
                        }
                    }
                }
            } else {
                toolbar.inflateMenu(R.menu.toolbar_share);
            }
            toolbar.setTitle(userInfo.user.userName);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.share_by_browser:
                            ShareActionUtils.openBrowser(activity, userInfo.webUrl);
                            return true;
                        case R.id.copy_url:
                            ShareActionUtils.copyUrlToClipBoard(activity, userInfo.webUrl);
                            return true;
                        case R.id.share_page:
                            ShareActionUtils.openAnyApplications(activity, userInfo.webUrl);
                            return true;
                        case R.id.report_violation_user:
                            WebViewActivity.startActivity(activity, String.format(Constants.PAGE_URL_USER_PEPORT_VIOLATION, userInfo.user.userId), getString(R.string.title_report_violation_user));
                            return true;
                        case R.id.block:
                            // Blocking asks for confirmation first, while unblocking runs at once
                            // without a dialog.
                            if (userInfo != null && !userInfo.blocking) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(R.string.confirm_block);

                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        long userId = userInfo.user.userId;
                                        userInfo.block(userId, new UserInfo.OnCompleteListener() {
                                            @Override
                                            public void onComplete(Throwable throwable) {
                                                // Restarts on the profile tab whether or not the
                                                // block call failed, so the screen reloads with the
                                                // server's current state.
                                                restartActivity(Page.PROFILE);
                                            }
                                        });
                                    }
                                });

                                builder.setNegativeButton(R.string.no, new DialogDismisser());
                                builder.show();

                                return true;
                            } else {
                                if (userInfo != null) {
                                    long userId = userInfo.user.userId;
                                    userInfo.unblock(userId, new UserInfo.OnCompleteListener() {
                                        @Override
                                        public void onComplete(Throwable throwable) {
                                            // The title goes back to block only if the unblock
                                            // call succeeds; on failure the menu stays as it was.
                                            if (throwable == null) {
                                                item.setTitle(R.string.block);
                                            }
                                        }
                                    });
                                }
                                return true;
                            }

                        default:
                            return false;
                    }
                }
            });
        }
    }

    /**
     * Sources in priority order: a User JSON, a numeric extra, then a user_id query parameter on
     * the intent's data URI. For example, user_id=42 gives 42; "abc" fails isNumber and gives 0;
     * "1.5" passes isNumber, but toInt cannot parse it and returns 0.
     */
    private long getUserIdFromIntent() {
        long userId = 0;
        String json = getIntent().getStringExtra(USER_KEY);
        if (StringUtils.isNotEmpty(json)) {
            User user = GsonUtil.fromJSON(json, User.class);
            userId = user.userId;
        } else if (getIntent().hasExtra(USER_ID_KEY)) {
            userId = getIntent().getLongExtra(USER_ID_KEY, 0);
        } else {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String user_id = uri.getQueryParameter("user_id");
                if (NumberUtils.isNumber(user_id)) {
                    userId = NumberUtils.toInt(user_id);
                }
            }
        }
        return userId;
    }

    /**
     * Example: on your own page in Vietnamese the order is CHAT_LIST, PROFILE, COORDINATE, ITEM
     * (four tabs); for another user with no items it is PROFILE, COORDINATE.
     */
    private void initPages() {
        pages.clear();
        // Tabs start hidden and are shown only when there is more than one page.
        tabLayout.setVisibility(View.GONE);

        if (userInfo != null) {
            if (isMyPage() && CustomLocale.isVietnamese()) {
                pages.add(Page.CHAT_LIST);
            }

            pages.add(Page.PROFILE);
            if (isMyPage()) {
                pages.add(Page.COORDINATE);
                pages.add(Page.ITEM);
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                // COORDINATE is always added here, so another user's page has at least two entries
                // and its tab bar is always shown.
                pages.add(Page.COORDINATE);
                if (userInfo.count.item > 0) {
                    pages.add(Page.ITEM);
                }
                if (pages.size() > 1) {
                    tabLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * indexOf gives the page's position in the current list, for example PROFILE is at 1 when
     * CHAT_LIST comes first. Position 0 is skipped because the pager already starts on its first
     * item.
     */
    public void movePage(Page page) {
        int position = pages.indexOf(page);
        if (position != 0) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * False while userInfo is null; otherwise true only when the viewed user's id matches the
     * logged-in user.
     */
    private boolean isMyPage() {
        return userInfo == null ? false : LoginUser.isLoginUser(userInfo.user.userId);
    }

    /**
     * Builds each tab's fragment and title from the pages list, so its count and order always
     * follow the last initPages call.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapterGAScreenView {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The owner's coordinate tab uses MyPrivateCoordinateGridFragment with no arguments; other
         * users get a grid keyed by their id.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (pages.get(position)) {
                case PROFILE:
                    fragment = UserInformationFragment.newInstance(userInfo);
                    break;
                case COORDINATE:
                    if (isMyPage()) {
                        fragment = new MyPrivateCoordinateGridFragment();
                    } else {
                        fragment = UserCoordinateGridFragment.newInstance(userInfo.user.userId);
                    }
                    break;
                case ITEM:
                    fragment = ProfileItemGridFragment.newInstance(userInfo.user);
                    break;
                case CHAT_LIST:
                    fragment = ChattingUserListFragment.newInstance();
                    break;
                default:
                    throw new RuntimeException("unknown type: " + pages.get(position));
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Coordinate and item titles add the count in parentheses, for example a coordinate count
         * of 12 gives the coordinate label followed by "(12)".
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (pages.get(position)) {
                case PROFILE:
                    title = getString(R.string.profile);
                    break;
                case COORDINATE:
                    title = getString(R.string.search_coordi_tag) + "(" + userInfo.count.coordinate + ")";
                    break;
                case ITEM:
                    title = getString(R.string.item) + "(" + userInfo.count.item + ")";
                    break;
                case CHAT_LIST:
                    title = getString(R.string.chatingList);
                    break;
                default:
                    title = "プロフィール";
            }

            return title;
        }
    }

    private static final int UPLOAD_RESULT = 5;

    /**
     * Builds and connects a new client each time it runs, then reports a view of a deep-link URI
     * for this profile, for example ending in profile?user_id=42 for user 42. The web URL is
     * passed as null when userInfo.webUrl is empty.
     */
    private void setAppIndex() {
        if (userInfo != null) {
            googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();
            googleApiClient.connect();

            appIndexUri = Uri.parse("android-app://" + this.getPackageName() + "/coordisnap/profile?user_id=" + userInfo.user.userId);
            Uri webUrl = StringUtils.isNotEmpty(userInfo.webUrl) ? Uri.parse(userInfo.webUrl) : null;
            String title = userInfo.user.userName + "さんのプロフ by CoordiSnap";

            GLog.d("AppIndex", "start: " + appIndexUri.toString());
            AppIndex.AppIndexApi.view(googleApiClient, this, appIndexUri, title, webUrl, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 1200, a cancelled result that carries edit=true still reloads the coordinate
        // tab; every other case needs RESULT_OK. Request codes that match no case below are
        // ignored.
        if (requestCode == 1200 && resultCode == RESULT_CANCELED && data != null && data.getBooleanExtra("edit", false)) {
            restartActivity(Page.COORDINATE);
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1200:
                    if (data.getBooleanExtra("delete", false)) {
                        restartActivity(Page.COORDINATE);
                    }
                    break;
                case REQUEST_CODE_EDIT_PROFILE:
                    // Takes the updated info from LoginUser, so the relaunched screen shows the
                    // edited profile without fetching it again.
                    userInfo = LoginUser.getUserInfo();
                    restartActivity(Page.PROFILE);
                    break;
                case 1210:
                    if (data.getBooleanExtra("item_delete", false) || data.getStringExtra("item_detail") != null) {
                        restartActivity(Page.ITEM);
                    }
                    break;
                case REQUEST_CODE_UPLOAD:
                    restartActivity(Page.ITEM);
                    break;
            }
        }
    }

    /**
     * Relaunches with the current userInfo as JSON and closes this instance, which rebuilds the
     * pages and counts from scratch.
     */
    private void restartActivity(Page page) {
        if (userInfo != null) {
            startActivity(this, userInfo, page);
            finish();
        }
    }

    /**
     * Reports each intent passed through startActivity(Intent) to analytics before launching it;
     * launches made directly with startActivityForResult, as in startActivityWithBundle, do not
     * pass through this method.
     */
    @Override
    public void startActivity(Intent intent) {
        GAHelper.sendUrlInDescriptionToGA(intent, "プロフ");
        super.startActivity(intent);
    }

}
