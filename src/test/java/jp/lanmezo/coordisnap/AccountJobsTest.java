/*
 * Drives the app's account flows end to end under Robolectric: each test builds real activities,
 * taps and types into their views, follows the intents they start, and then checks through direct
 * API calls what the backend recorded. Accounts and content are prepared without the UI by the
 * helpers member, signedUp, guest and logIn, which go through LoginUser and api() and leave the
 * session in LoginUser. That session and PreferencesUtils persist from one test to the next, so
 * loggedOutAfterFirstBoot runs before each test, and a test may call it again itself after seeding
 * data. Results travel back between screens only when a test hands them on with deliver or
 * receiveResult, so the order of taps, hand-overs and waits in each test matters.
 */
package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.lanmezo.coordisnap.account.IdLoginActivity;
import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.home.feed.HomeFeedFragment;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.Profile;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.model.data.UserExtraInfo;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.setting.SettingActivity;
import jp.lanmezo.coordisnap.tutorial.IntroductionDialogFragment;
import jp.lanmezo.coordisnap.tutorial.TutorialActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordinateOrItemSelectActivity;
import jp.lanmezo.coordisnap.user_list.FeaturedUserActivity;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PreferencesUtils;
import jp.lanmezo.coordisnap.util.UUIDManager;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs (home, tutorial, sign-up, log-in, social log-in, account settings, guest upgrade,
 * log-out), run through the app's screens against the backend stand-in.
 */
public class AccountJobsTest extends AppTestBase {

    /**
     * Runs before every test and is also called directly by the feed test once its data is seeded.
     * A leftover session is replaced first because logging out a session this server does not know
     * could not finish.
     */
    @Before
    public void loggedOutAfterFirstBoot() throws Exception {
        if (LoginUser.isLoggedIn()) {
            // A session of an earlier test's server: replace it by one this server knows, then log out.
            LoginUser.simpleRegister(null, Robolectric.buildActivity(TutorialActivity.class).get().data);
            // Lets the registration's follow-up work finish before the log-out starts on top of
            // it.
            settle();
            // Log-out reports through a callback, so a flag records that it has run and waitFor
            // holds the test until the flag is set.
            AtomicBoolean done = new AtomicBoolean();
            LoginUser.logout(() -> done.set(true));
            waitFor(done::get);
        }
        // Called even when no session was open, so extra user info left by an earlier test is
        // handled on every run.
        UserExtraInfo.logout();
    }

    // ---------------------------------------------------------------- home

    /** Per feed card type: the views a user taps and the screen each opens. */
    private static final Object[][] CARD_TAPS = {
            {4, "feed_pickup_image", "detail.CoordinateDetailActivity", "user_info_layout", "user.UserActivity"},
            {12, "feed_pickup_image", "detail.CoordinateDetailActivity"},
            {5, "feed_banner", "webview.WebViewActivity"},
            {6, "cell_0/recommend_brand_logo", "user.UserActivity"},
            {7, "community_layout", "community.CommunityDetailActivity", "more_button", "community.CommunityActivity"},
            {16, "recommend_item_1", "item.ItemDetailActivity", "btn_buy", "webview.WebViewActivity"},
            {2, "cell_0/recommend_image", "user.UserActivity"},
            {11, "cell_0/recommend_image", "search.SearchCoordinateActivity"},
            {10, "cell_0/recommend_image", "search.SearchCoordinateActivity"},
            {13, "user_info", "user.UserActivity", "cell_0", "detail.CoordinateDetailActivity"},
            {14, "collection_layout_1", "webview.WebViewActivity", "more_button", "collection.CollectionActivity"},
    };

    /**
     * Seeds the Women feed with several members' coordinates and a board thread, then checks every
     * card type in CARD_TAPS while logged out, plus paging, refresh and the popular grid.
     */
    @Test
    public void homeFeedCardsOpenWhatTheirTapsNameAndRefreshAndPagingLoad() throws Exception {
        // Gender 2 makes this member's coordinate part of the feed whose tab is titled Women,
        // which the test opens below.
        member("feedmem01", 2);
        logIn("feedmem01");
        TypedFile picture = picture();
        // The call helper is given its type argument explicitly because the lambda alone does not
        // fix the callback's result type.
        AppTestBase.<UploadReturnValue>call(cb -> api().mypageUploadpic(coordinate("summer"), picture, cb));
        AppTestBase.<BbsThreadResultWrapper>call(cb -> api().bbsThreadsPost(1, "What goes with a red coat?", 0, null, cb));
        // The brand1 account is assumed to exist on the server already; it is never created in
        // this file.
        logIn("brand1", "brand1pass");
        AppTestBase.<UploadReturnValue>call(cb -> api().mypageUploadpic(coordinate("spring"), picture, cb));
        // Ends the brand1 session so that the home screen opens as a logged-out user.
        loggedOutAfterFirstBoot();

        HomeActivity home = openHome();
        List<String> tabs = tabTitles(home);
        // A logged-out home has neither a timeline tab nor a good list tab; the logged-in tests
        // below assert the opposite.
        assertFalse(tabs.contains(home.getString(R.string.timeline)));
        assertFalse(tabs.contains(home.getString(R.string.good_list)));
        ViewPager pager = home.findViewById(R.id.pager);
        // Selects the tab by its title, so the test does not depend on where the Women tab sits in
        // the pager.
        pager.setCurrentItem(tabs.indexOf("Women"));
        settle();
        HomeFeedFragment feed = (HomeFeedFragment) tab(home, tabs.indexOf("Women"));
        RecyclerView list = feed.getView().findViewById(R.id.feed_list);
        // More than one item means the first page has arrived, not just a header or loading row.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        // Recorded to show two things later: scrolling loads further pages, and a refresh drops
        // them again.
        int firstPage = list.getAdapter().getItemCount();

        java.util.Set<Integer> seen = new java.util.TreeSet<>();
        // The bound is read again on each pass because scrolling to the end loads the next page,
        // so the loop also walks the items that paging adds.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            // RecyclerView only keeps view holders for laid-out positions, so the list scrolls to
            // the item, settles, and is measured and laid out again; without that,
            // findViewHolderForAdapterPosition could return null.
            list.scrollToPosition(p);
            settle();
            // the frame that lays the list out again
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            // Each CARD_TAPS row is {viewType, viewPath, activitySuffix, viewPath, activitySuffix,
            // ...}; only rows whose first element equals this item's type apply.
            int type = list.getAdapter().getItemViewType(p);
            for (Object[] taps : CARD_TAPS) {
                if ((int) taps[0] != type) {
                    continue;
                }
                // A TreeSet keeps the types sorted and without duplicates, so the final string
                // check does not depend on feed order or on repeated cards.
                seen.add(type);
                View card = list.findViewHolderForAdapterPosition(p).itemView;
                // Walks the path/target pairs. For type 4, k=1 taps feed_pickup_image and expects
                // detail.CoordinateDetailActivity; k=3 taps user_info_layout and expects
                // user.UserActivity.
                for (int k = 1; k < taps.length; k += 2) {
                    View tapped = card;
                    // A slash path is resolved one level at a time: "cell_0/recommend_image" finds
                    // cell_0 inside the card, then recommend_image inside that cell.
                    for (String name : ((String) taps[k]).split("/")) {
                        tapped = tapped.findViewById(id(home, name));
                    }
                    click(tapped);
                    Intent opened = startedBy(home);
                    // An intent without a component was meant for another app; its toString is
                    // compared instead, so the failure message shows what was started.
                    assertEquals(taps[k] + " of card " + type, "jp.lanmezo.coordisnap." + taps[k + 1],
                            opened.getComponent() == null ? opened.toString() : opened.getComponent().getClassName());
                }
            }
        }
        // All eleven card types in CARD_TAPS were reached at least once while scrolling.
        assertEquals("[2, 4, 5, 6, 7, 10, 11, 12, 13, 14, 16]", seen.toString());
        assertTrue(list.getAdapter().getItemCount() > firstPage);

        // A refresh reloads from the first page, so the count falls back to the first page's size.
        feed.onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == firstPage);

        // The popular tab is found by its string resource title, like the Women tab above.
        int popular = tabs.indexOf(home.getString(R.string.top_coordi));
        pager.setCurrentItem(popular);
        settle();
        RecyclerView grid = tab(home, popular).getView().findViewById(R.id.recyclerView);
        // Waits until a grid cell with a good button has been bound.
        waitFor(() -> grid.findViewById(R.id.goodButton) != null);
        // Clicks the whole cell that contains the good button, not the button itself; the cell
        // opens the coordinate detail.
        click(grid.findContainingItemView(grid.findViewById(R.id.goodButton)));
        assertEquals(CoordinateDetailActivity.class.getName(), startedBy(home).getComponent().getClassName());
    }

    /**
     * A new member follows nobody and has liked nothing, so both logged-in tabs show their empty
     * views, each with a button that leads elsewhere.
     */
    @Test
    public void loggedInHomeHasTimelineAndGoodListWhoseEmptyViewsLeadOn() throws Exception {
        // signedUp keeps the session, so the home built next has the logged-in tabs.
        signedUp("home00001");
        HomeActivity home = openHome();
        List<String> tabs = tabTitles(home);
        ViewPager pager = home.findViewById(R.id.pager);

        int timeline = tabs.indexOf(home.getString(R.string.timeline));
        pager.setCurrentItem(timeline);
        settle();
        View empty = tab(home, timeline).getView().findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        click(empty.findViewById(R.id.button));
        // The timeline's empty view sends the user to featured users to follow.
        assertEquals(FeaturedUserActivity.class.getName(), startedBy(home).getComponent().getClassName());

        int good = tabs.indexOf(home.getString(R.string.good_list));
        pager.setCurrentItem(good);
        settle();
        View noGood = tab(home, good).getView().findViewById(R.id.empty_view);
        waitFor(() -> noGood.getVisibility() == View.VISIBLE);
        click(noGood.findViewById(R.id.button));
        // The good list's empty view starts no screen; it switches the pager to the popular tab,
        // which is checked by the current page's title.
        assertEquals(home.getString(R.string.top_coordi), tabs.get(pager.getCurrentItem()));
    }

    /**
     * Relies on the tag FragmentPagerAdapter gives its pages by default; returns null if that
     * page's fragment has not been created yet.
     */
    private static Fragment tab(HomeActivity home, int position) {
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * Builds the coordinate description JSON that mypageUploadpic takes, with one tag; the feed
     * test uses the tags summer and spring.
     */
    private static String coordinate(String tag) {
        return GsonUtil.toJSON(new UploadCoordinateDetail("Look", new ArrayList<>(java.util.Collections.singletonList(tag)),
                new int[0], 1));
    }

    /**
     * Every account in this file uses the password secret99 unless a test passes another.
     */
    private void logIn(String id) throws Exception {
        logIn(id, "secret99");
    }

    /**
     * Logs in through the API with a Basic header and installs the returned session in LoginUser,
     * with no screen involved.
     */
    private void logIn(String id, String password) throws Exception {
        LoginUser.init(AppTestBase.<LoginUserInfo>call(cb -> api().accountLogin(basic(id, password), cb)));
        settle();
    }

    // ---------------------------------------------------------------- tutorial

    @Test
    public void tutorialRegistersTheGuestWithProfileAndFollowsThenHomeOpensLoggedIn() throws Exception {
        // The member's id is kept to check at the end that the tutorial's follow step reached this
        // member.
        long member = member("tutor0001", 2);
        // a first launch: the app's preferences outlive a test in this host, so the boot mark goes
        PreferencesUtils.remove("ALREADY_BOOT");
        // With the boot mark removed, the home screen starts the tutorial as on a first launch.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // started skips any other intents the home launched first and fails if no tutorial was
        // started.
        TutorialActivity tutorial = open(started(home, TutorialActivity.class));

        click(tutorial, R.id.next);
        Fragment intro = tutorial.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof IntroductionDialogFragment).findFirst().orElse(null);
        assertNotNull("introduction dialog", intro);
        // The introduction dialog takes four next taps to close; the test asserts that it is then
        // detached.
        for (int i = 0; i < 4; i++) {
            click(((IntroductionDialogFragment) intro).getDialog().findViewById(R.id.introduction_next));
        }
        assertFalse(intro.isAdded());
        click(tutorial, R.id.skip);

        // profile step: Next stays off while the nickname is empty
        assertFalse(tutorial.findViewById(R.id.next).isEnabled());
        type(tutorial, R.id.nicknameEdit, "Hana");
        assertTrue(tutorial.findViewById(R.id.next).isEnabled());

        click(tutorial, R.id.heightTouch);
        AlertDialog height = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) height.findViewById(R.id.introInput)).setText("300");
        click(height.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue("out of range keeps the dialog", height.isShowing());
        assertEquals(View.VISIBLE, height.findViewById(R.id.validation_text).getVisibility());
        ((EditText) height.findViewById(R.id.introInput)).setText("165");
        click(height.getButton(DialogInterface.BUTTON_POSITIVE));
        // An accepted height is copied into the profile field; the server later returns it with a
        // cm suffix.
        assertEquals("165", text(tutorial, R.id.heightEdit));

        click(tutorial, R.id.genderTouch);
        // Picks the third gender entry; the place below picks the fourth entry and records the
        // text shown so it can be compared with the server's value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(tutorial, R.id.placeTouch);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        String prefecture = text(tutorial, R.id.placeEdit);
        click(tutorial, R.id.languageTouch);
        AlertDialog language = ShadowAlertDialog.getLatestAlertDialog();
        // The language dialog is closed with its negative button, leaving the language unchanged.
        click(language.getButton(DialogInterface.BUTTON_NEGATIVE));
        click(tutorial, R.id.birthdayTouch);
        // The birthday date picker is accepted with its default date, which must still fill the
        // field.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(text(tutorial, R.id.birthdayEdit).isEmpty());

        click(tutorial, R.id.set_profile_image_layout);
        Intent pick = startedBy(tutorial);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the image picker with a file URI as its data, as a gallery app would.
        shadowOf(tutorial).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile())));

        // Next registers the guest (a ROM user), and the step that follows shows the user list.
        click(tutorial, R.id.next);
        waitFor(() -> LoginUser.isRomUser() && tutorial.findViewById(R.id.user_list) != null);
        ListView users = tutorial.findViewById(R.id.user_list);
        waitFor(() -> users.getChildCount() > 0);
        // Closes every dialog still showing before the list is tapped.
        dismissDialogs();
        // Follows the first listed user; the follower count of 1 checked below assumes this is the
        // member created at the start.
        click(users.getChildAt(0).findViewById(R.id.watch));
        click(tutorial, R.id.next);
        assertTrue(tutorial.isFinishing());

        // The guest's saved profile is read back from the server to prove that every field the
        // tutorial filled was sent.
        UserInfo guest = call(cb -> api().userDetail(LoginUser.getUserInfo().user.userId, cb));
        assertEquals("Hana", guest.user.userName);
        assertEquals("165cm", guest.user.getHeight());
        assertEquals(prefecture, guest.user.prefecture);
        assertNotNull(guest.user.birthday);
        assertTrue(guest.user.thumbnail.contains("/images/"));
        assertEquals(1, AppTestBase.<UserInfo>call(cb -> api().userDetail(member, cb)).count.follower);

        // A canceled tutorial result makes the home finish and start a fresh home, which now has
        // the logged-in tabs.
        shadowOf(home).receiveResult(new Intent(home, TutorialActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
        HomeActivity again = open(startedBy(home));
        assertTrue(tabTitles(again).contains(again.getString(R.string.timeline)));
    }

    // ---------------------------------------------------------------- sign up, log in

    @Test
    public void signUpFromTheDrawerChecksLengthsThenRegistersAndHomeRestartsLoggedIn() throws Exception {
        HomeActivity home = openHome();
        click(home, R.id.btn_login);
        SignupActivity signup = open(startedBy(home));

        // Each tap shows one validation error at a time, in order: login id, then password, then
        // name. Nothing is sent until all three pass.
        type(signup, R.id.userIdEdit, "abcd");
        click(signup, R.id.signupBtn);
        assertEquals(signup.getString(R.string.login_id_validation_error), text(signup, R.id.errorMessage));
        type(signup, R.id.userIdEdit, "mika0001");
        type(signup, R.id.passwordEdit, "pw");
        click(signup, R.id.signupBtn);
        assertEquals(signup.getString(R.string.login_password_validation_error), text(signup, R.id.errorMessage));
        type(signup, R.id.passwordEdit, "secret99");
        click(signup, R.id.signupBtn);
        assertEquals(signup.getString(R.string.name_validation_error), text(signup, R.id.errorMessage));
        // The failed attempts created no account and no session.
        assertFalse(LoginUser.isLoggedIn());

        type(signup, R.id.nameEdit, "Mika");
        click(signup, R.id.signupBtn);
        waitFor(signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertEquals("Mika", LoginUser.getUserInfo().user.userName);
        // A fresh API log-in with the same credentials returns the same user id, so the account
        // exists on the server.
        LoginUserInfo again = call(cb -> api().accountLogin(basic("mika0001", "secret99"), cb));
        assertEquals(LoginUser.getUserInfo().user.userId, again.user.userId);

        // Handing the sign-up's OK result to the home makes it restart logged in.
        shadowOf(home).receiveResult(signup.getIntent(), Activity.RESULT_OK, shadowOf(signup).getResultIntent());
        HomeActivity loggedIn = open(startedBy(home));
        List<String> tabs = tabTitles(loggedIn);
        assertTrue(tabs.contains(loggedIn.getString(R.string.timeline)));
        assertTrue(tabs.contains(loggedIn.getString(R.string.good_list)));
    }

    @Test
    public void logInWithIdAndPasswordShowsTheErrorOnAWrongPasswordAndTheReminderPage() throws Exception {
        // The member is created and then logged out, so only the log-in screen can bring back a
        // session.
        member("nao000001", 2);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        click(signup, R.id.idLoginBtn);
        IdLoginActivity login = open(startedBy(signup));
        // Login before any field has focus
        click(login, R.id.loginBtn);
        assertEquals(login.getString(R.string.login_id_validation_error), ShadowToast.getTextOfLatestToast());
        // Cleared so that the later waits read new toasts, not the one just shown.
        ShadowToast.reset();

        click(login, R.id.reminder);
        // The reminder link opens a page whose address travels in the url extra.
        assertEquals(Constants.PAGE_URL_REMINDER, startedBy(login).getStringExtra("url"));

        // A login id that is too short is rejected on the device even with a valid password.
        type(login, R.id.userIdEdit, "nao");
        type(login, R.id.passwordEdit, "secret99");
        click(login, R.id.loginBtn);
        assertEquals(login.getString(R.string.login_id_validation_error), ShadowToast.getTextOfLatestToast());
        type(login, R.id.userIdEdit, "nao000001");
        type(login, R.id.passwordEdit, "wrong999");
        click(login, R.id.loginBtn);
        // A wrong password reaches the server; the screen shows the error toast, stays open, and
        // creates no session.
        waitFor(() -> login.getString(R.string.login_error_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(LoginUser.isLoggedIn());

        type(login, R.id.passwordEdit, "secret99");
        click(login, R.id.loginBtn);
        waitFor(login::isFinishing);
        assertEquals(login.getString(R.string.msg_login_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("nao000001", LoginUser.getUserInfo().user.userName);
        // Once the log-in screen returns OK, the sign-up screen that started it finishes too.
        shadowOf(signup).receiveResult(login.getIntent(), Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(signup.isFinishing());
    }

    // ---------------------------------------------------------------- social log-in

    @Test
    public void socialLogInsReachTheBackendAndBackingOutOnlyClosesTheProgress() throws Exception {
        // Parallel arrays: the log-in button's view id name, and the string resource name that
        // account settings show for that kind of log-in.
        String[] buttons = {"facebook_login_button", "twitter_login_button", "line_login_button", "plus_login_button"};
        String[] shown = {"facebook_logged_in", "twitter_logged_in", "line_logged_in", "google_logged_in"};
        for (int i = 0; i < buttons.length; i++) {
            IdLoginActivity login = Robolectric.buildActivity(IdLoginActivity.class).setup().get();
            int button = id(login, buttons[i]);
            // The fourth button asks for GET_ACCOUNTS instead of opening a screen; the permission
            // is granted and its result delivered directly, with grant result 0, which is
            // PERMISSION_GRANTED.
            if (i == 3) {
                click(login, button);
                assertNotNull(shadowOf(login).getLastRequestedPermission());
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.GET_ACCOUNTS");
                login.onRequestPermissionsResult(200, new String[]{"android.permission.GET_ACCOUNTS"}, new int[]{0});
            } else {
                // First pass: backing out of the provider's screen returns a result that only
                // closes the progress dialog, with no log-in.
                click(login, button);
                Activity provider = open(startedBy(login));
                provider.onBackPressed();
                deliver(provider, login);
                assertFalse(progressShowing());
                assertFalse(login.isFinishing());
                // Second pass: taps the second-to-last button of the provider's screen, and the
                // log-in completes.
                click(login, button);
                provider = open(startedBy(login));
                click(lastButtonBut(provider, 1));
                deliver(provider, login);
            }
            waitFor(login::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            // the secret profile that the log-in fetched from the stand-in tells how the account logs in
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            openAccountSettings(settings);
            // The expected label is looked up by resource name in the string type, not the id
            // type.
            assertEquals(settings.getString(id(settings, shown[i], "string")), text(settings, R.id.login_id_text));
            // Logs out so the next provider starts from a logged-out state.
            logOut(settings);
        }
    }

    // ---------------------------------------------------------------- account settings

    @Test
    public void accountSettingsShowTheIdChangeTheMailOnlyWhenChangedAndWithdraw() throws Exception {
        long me = signedUp("emi000001");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        openAccountSettings(settings);
        assertEquals("emi000001", text(settings, R.id.login_id_text));

        click(settings, R.id.mail_row);
        type(settings, R.id.mail_edit, "emi@example.com");
        click(settings, R.id.send);
        // Waits for the confirmation dialog that follows a mail change; the server then holds the
        // new address.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("emi@example.com", AppTestBase.<UserExtraInfo>call(cb -> api().accountSecretProfile(cb)).email);
        // Closes the confirmation; the settings row then shows the new address.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("emi@example.com", text(settings, R.id.mail));

        // the same address again sends nothing and returns at once
        click(settings, R.id.mail_row);
        // Kept to show below that no new dialog appears when the address has not changed.
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        click(settings, R.id.send);
        // The edit field is gone, so the page returned without sending; the latest dialog is still
        // the same instance.
        assertNull(settings.findViewById(R.id.mail_edit));
        assertTrue(done == ShadowAlertDialog.getLatestAlertDialog());

        click(settings, R.id.withdraw_row);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Withdrawal stays disabled until the confirmation box is ticked.
        assertFalse(confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(confirm.findViewById(R.id.checkbox));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !LoginUser.isLoggedIn());
        assertEquals(settings.getString(R.string.withdrawed_message), ShadowToast.getTextOfLatestToast());
        HomeActivity home = open(startedBy(settings));
        assertFalse(tabTitles(home).contains(home.getString(R.string.timeline)));
        // After withdrawal the old credentials get a 401 from the server.
        assertLoginFails("emi000001");
    }

    // ---------------------------------------------------------------- guest upgrade, log out

    @Test
    public void guestUpgradesToIdAndPasswordFromAccountSettings() throws Exception {
        // A guest session made the way the tutorial makes one.
        guest();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        openAccountSettings(settings);
        click(settings, R.id.login_prompt);
        IdRegisterActivity register = open(startedBy(settings));

        type(register, R.id.userIdEdit, "guest0001");
        // A too-short password is rejected before any request is sent.
        type(register, R.id.passwordEdit, "pw");
        click(register, R.id.registerBtn);
        assertEquals(register.getString(R.string.login_password_validation_error), text(register, R.id.errorMessage));
        type(register, R.id.passwordEdit, "secret99");
        click(register, R.id.registerBtn);
        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // After the upgrade the session is no longer a ROM user and the new credentials log in to
        // the same user id.
        assertFalse(LoginUser.isRomUser());
        assertEquals(LoginUser.getUserInfo().user.userId,
                AppTestBase.<LoginUserInfo>call(cb -> api().accountLogin(basic("guest0001", "secret99"), cb)).user.userId);

        // From the drawer's Upload: once upgraded, the upload chooser opens.
        guest();
        HomeActivity home = openHome();
        click(home, R.id.btn_upload);
        IdRegisterActivity fromUpload = open(started(home, IdRegisterActivity.class));
        type(fromUpload, R.id.userIdEdit, "guest0002");
        type(fromUpload, R.id.passwordEdit, "secret99");
        click(fromUpload, R.id.registerBtn);
        waitFor(fromUpload::isFinishing);
        // The register screen's OK result reaches the home, which then opens the upload chooser;
        // started fails if it does not.
        deliver(fromUpload, home);
        started(home, UploadCoordinateOrItemSelectActivity.class);
    }

    @Test
    public void logOutAsksGuestsToTickTheBoxThenHomeRestartsLoggedOut() throws Exception {
        guest();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A guest's log-out dialog has a box that must be ticked before the positive button is
        // enabled.
        clickRow(settings, R.string.setting_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(confirm.findViewById(R.id.checkbox));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !LoginUser.isLoggedIn());
        assertEquals(settings.getString(R.string.msg_logout_completed), ShadowToast.getTextOfLatestToast());
        HomeActivity home = open(startedBy(settings));
        assertFalse(tabTitles(home).contains(home.getString(R.string.good_list)));
        // The stored access token is emptied by the log-out.
        assertEquals("", PreferencesUtils.getString("accessToken"));
    }

    // ---------------------------------------------------------------- helpers

    private void openAccountSettings(SettingActivity settings) throws Exception {
        clickRow(settings, R.string.setting_account);
    }

    /**
     * Presses the positive button without ticking any box; it is only used after social log-ins,
     * while the guest log-out test shows that guests need the box.
     */
    private void logOut(SettingActivity settings) throws Exception {
        clickRow(settings, R.string.setting_logout);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !LoginUser.isLoggedIn());
    }

    /** Taps the settings row with the title, going back to the top page first. */
    private static void clickRow(SettingActivity settings, int title) throws Exception {
        // Leaves any sub page open from an earlier call; with an empty back stack this does
        // nothing.
        settings.getSupportFragmentManager().popBackStackImmediate();
        settle();
        ListView list = settings.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row for each position to read its title, so rows outside the visible
            // area are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (settings.getString(title).equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                // The item id passed is the position itself.
                list.performItemClick(row, i, i);
                settle();
                return;
            }
        }
        // Fails when no row carries the title.
        throw new AssertionError("no row " + settings.getString(title));
    }

    private HomeActivity openHome() throws Exception {
        // Reads the ALREADY_BOOT key before the home is built; the tutorial test removes this key
        // to get a first launch instead.
        PreferencesUtils.isFirstTimeKey("ALREADY_BOOT");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.GET_ACCOUNTS");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    private static List<String> tabTitles(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // String.valueOf turns a missing title into the text "null" rather than failing.
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    /** The next screen of the class that the caller started, past the intents meant for other apps. */
    private static Intent started(Activity caller, Class<?> cls) {
        // Consumes started intents until one names the class; any intents skipped here are lost to
        // later calls. Intents without a component are never matched.
        for (Intent i; (i = shadowOf(caller).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + cls.getName());
    }

    private static void deliver(Activity child, Activity parent) throws Exception {
        // Passes the child's own intent back so the parent matches it to its request, with the
        // code and data the child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /**
     * Only the most recent dialog counts; older dialogs still showing are not checked.
     */
    private static boolean progressShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private static void dismissDialogs() throws Exception {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                d.dismiss();
            }
        }
        settle();
    }

    /** The n-th button from the end of the screen's view tree. */
    private static View lastButtonBut(Activity activity, int n) {
        // Buttons are collected depth-first in view tree order. With buttons [a, b, c], n=1 gives
        // index 3-1-1=1, so b; with fewer than n+1 buttons, get throws.
        List<View> buttons = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), buttons);
        return buttons.get(buttons.size() - 1 - n);
    }

    private static void collect(View view, List<View> buttons) {
        if (view instanceof android.widget.Button) {
            buttons.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name; findViewById(0) then finds nothing and click
     * fails its not-null check.
     */
    private static int id(Activity a, String name) {
        return id(a, name, "id");
    }

    private static int id(Activity a, String name, String type) {
        return a.getResources().getIdentifier(name, type, a.getPackageName());
    }

    private static void click(Activity a, int id) throws Exception {
        click(a.findViewById(id));
    }

    private static void click(View view) throws Exception {
        assertNotNull(view);
        // Clicks are followed by settle so that the work they start runs before the next check.
        view.performClick();
        settle();
    }

    private static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        // Focus is requested on the view itself as well as set in the shadow.
        field.requestFocus();
        // The host answers getCurrentFocus() from its shadow only: focus it there as a tap would.
        shadowOf(a).setCurrentFocus(field);
        field.setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String basic(String id, String password) {
        // NO_WRAP keeps the encoder from adding a line break that would end up in the header. For
        // id "a" and password "b", "a:b" gives "Basic YTpi".
        return "Basic " + Base64.encodeToString((id + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    private void assertLoginFails(String id) throws Exception {
        // Any successful log-in fails the test; a RetrofitError must carry status 401.
        try {
            AppTestBase.<LoginUserInfo>call(cb -> api().accountLogin(basic(id, "secret99"), cb));
            throw new AssertionError("logged in");
        } catch (RetrofitError expected) {
            assertEquals(401, expected.getResponse().getStatus());
        }
    }

    /** A guest (ROM) user, as the tutorial registers one. */
    private void guest() throws Exception {
        // The activity is only constructed, not set up, to take its default tutorial data as the
        // registration template.
        TutorialActivity.Tutorial data = Robolectric.buildActivity(TutorialActivity.class).get().data;
        data.username = "Guest";
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // The callback gets a null error on success; the reference stays null until it has run,
        // which is what the wait checks.
        LoginUser.simpleRegister(error -> ok.set(error == null), data);
        waitFor(() -> ok.get() != null);
        assertTrue(LoginUser.isRomUser());
    }

    /** Signs up as SignupActivity does and keeps the session. */
    private long signedUp(String loginId) throws Exception {
        // The login id also serves as the user name; the device UUID comes from UUIDManager.
        LoginUserInfo info = call(cb -> api().accountRegist(loginId, "secret99", loginId,
                UUIDManager.getInstance().uuid(), "android", cb));
        LoginUser.init(info);
        settle();
        // Returns the server's user id, which member passes on.
        return info.user.userId;
    }

    /** A member of the given gender with one public coordinate, logged out again. */
    private long member(String loginId, int gender) throws Exception {
        long id = signedUp(loginId);
        Profile profile = new Profile(LoginUser.getUserInfo());
        // The gender decides which home feed tab lists this member's coordinate.
        profile.gender = gender;
        profile.prefecture = 14;
        AtomicBoolean edited = new AtomicBoolean();
        LoginUser.profileUpdate(profile, (e, user) -> edited.set(true));
        waitFor(edited::get);
        TypedFile image = picture();
        // This coordinate has no tags, unlike those built by coordinate().
        String detail = GsonUtil.toJSON(new UploadCoordinateDetail("Spring", new ArrayList<>(), new int[0], 1));
        AppTestBase.<UploadReturnValue>call(cb -> api().mypageUploadpic(detail, image, cb));
        AtomicBoolean out = new AtomicBoolean();
        LoginUser.logout(() -> out.set(true));
        // Waits both for the callback and for LoginUser to report the session gone.
        waitFor(() -> out.get() && !LoginUser.isLoggedIn());
        return id;
    }
}
