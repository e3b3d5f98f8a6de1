/*
 * Builds an ordered table of starters, each of which sets up the backend data and the LoginUser
 * session a screen needs, launches the screen through the app's own start method from a host
 * activity, and returns startedBy(host). The test runs every starter in declaration order, opens
 * the returned intent and scans the activity's own source file for findViewById(R.id.x) calls.
 * Each scanned id is checked against the opened screen. Missing views and thrown errors are
 * collected and reported together in one assertion. The session is global, so each starter logs
 * in, out or as a guest before launching, and the community data is built once and reused.
 */
package jp.lanmezo.coordisnap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lanmezo.coordisnap.account.IdLoginActivity;
import jp.lanmezo.coordisnap.account.IdRegisterActivity;
import jp.lanmezo.coordisnap.account.SignupActivity;
import jp.lanmezo.coordisnap.activity.CoordiColorPickerActivity;
import jp.lanmezo.coordisnap.activity.PhotoViewActivity;
import jp.lanmezo.coordisnap.activity.PushDialogActivity;
import jp.lanmezo.coordisnap.activity.RecommendUserListActivity;
import jp.lanmezo.coordisnap.chat.ChatActivity;
import jp.lanmezo.coordisnap.collection.CollectionActivity;
import jp.lanmezo.coordisnap.community.CollaborationUpLoadAndEditActivity;
import jp.lanmezo.coordisnap.community.CommunityActivity;
import jp.lanmezo.coordisnap.community.CommunityDetailActivity;
import jp.lanmezo.coordisnap.community.QuestionEditActivity;
import jp.lanmezo.coordisnap.community.QuestionUpLoadActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.featured_item.FeaturedItemActivity;
import jp.lanmezo.coordisnap.featured_item.ShopFeaturedItemActivity;
import jp.lanmezo.coordisnap.fragment.LeftMenuFragment;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.item.ItemDetailActivity;
import jp.lanmezo.coordisnap.item.ItemSelectActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.model.Profile;
import jp.lanmezo.coordisnap.model.api.ApiServiceGenerator;
import jp.lanmezo.coordisnap.model.api.CoordiSnapAPI;
import jp.lanmezo.coordisnap.model.data.BbsThread;
import jp.lanmezo.coordisnap.model.data.BbsThreadResultWrapper;
import jp.lanmezo.coordisnap.model.data.Coordinate;
import jp.lanmezo.coordisnap.model.data.CoordinateItem;
import jp.lanmezo.coordisnap.model.data.CoordinateItemDetail;
import jp.lanmezo.coordisnap.model.data.CoordinateResultWithOffset;
import jp.lanmezo.coordisnap.model.data.DetailCoordinateResultWrapper;
import jp.lanmezo.coordisnap.model.data.JustMessage;
import jp.lanmezo.coordisnap.model.data.LoginUserInfo;
import jp.lanmezo.coordisnap.model.data.UploadCoordinateDetail;
import jp.lanmezo.coordisnap.model.data.UploadReturnValue;
import jp.lanmezo.coordisnap.model.data.UserInfo;
import jp.lanmezo.coordisnap.search.SearchBrandActivity;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.search.SearchCoordinateFormActivity;
import jp.lanmezo.coordisnap.search.SelectCategoryActivity;
import jp.lanmezo.coordisnap.setting.SettingActivity;
import jp.lanmezo.coordisnap.tutorial.TutorialActivity;
import jp.lanmezo.coordisnap.twitter.TwitterOAuthActivity;
import jp.lanmezo.coordisnap.upload.UpLoadItemActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordiActivity;
import jp.lanmezo.coordisnap.upload.UploadCoordinateOrItemSelectActivity;
import jp.lanmezo.coordisnap.user.ProfileEditActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.user_list.FeaturedUserActivity;
import jp.lanmezo.coordisnap.user_list.FollowUserActivity;
import jp.lanmezo.coordisnap.user_list.FollowerUserActivity;
import jp.lanmezo.coordisnap.user_list.GoodUserActivity;
import jp.lanmezo.coordisnap.user_list.PickupBrandsActivity;
import jp.lanmezo.coordisnap.user_list.SearchUsersActivity;
import jp.lanmezo.coordisnap.user_list.ThankYouUserActivity;
import jp.lanmezo.coordisnap.util.FileUtils;
import jp.lanmezo.coordisnap.util.GsonUtil;
import jp.lanmezo.coordisnap.util.PushMessageHandler;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.UUIDManager;
import jp.lanmezo.coordisnap.webview.WebViewActivity;
import jp.obralia.opencameraandroid.photocollage.PhotoEditActivity;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens every Activity of the manifest with the extras its callers pass, and checks that the
 * views its own code looks up (findViewById on the activity) are on the screen.
 */
public class ScreensTest extends AppTestBase {

    /**
     * Prepares state and launches one screen the way its real caller does, returning the Intent
     * for the test to open; it throws Exception so that failed API calls reach the test's catch
     * and are recorded against that screen.
     */
    interface Starter {
        Intent start(AppCompatActivity host) throws Exception;
    }

    /**
     * A LinkedHashMap keeps the screens in declaration order, so session changes made by one
     * starter carry over to the next; registering the same class again would replace its starter
     * but keep its first position.
     */
    private final Map<String, Starter> screens = new LinkedHashMap<>();

    /**
     * The key is the fully qualified class name, which idsLookedUp later turns into a source path.
     */
    private void screen(Class<? extends Activity> cls, Starter starter) {
        screens.put(cls.getName(), starter);
    }

    /**
     * Only registers starters; nothing is launched until the test calls each one, so this must run
     * before the loop.
     */
    private void declareScreens() {
        // home screens
        screen(HomeActivity.class, host -> {
            // A member's public post, so the feed has pickup, keyword and area cards too.
            postCoordinateAsNewMember("homefeed01");
            HomeActivity.startActivity(host);
            // Every starter ends by returning startedBy(host) for the same host it launched from,
            // and the test passes that to open().
            return startedBy(host);
        });
        screen(CollectionActivity.class, host -> {
            CollectionActivity.startActivity(host);
            return startedBy(host);
        });
        screen(FeaturedItemActivity.class, host -> {
            FeaturedItemActivity.startActivity(host);
            return startedBy(host);
        });
        screen(ShopFeaturedItemActivity.class, host -> {
            // As the shop search form starts it.
            SearchOption option = new SearchOption();
            option.setText("Denim");
            // Passes the search title string, the mode "search" and an option whose text is
            // "Denim".
            ShopFeaturedItemActivity.startActivity(host, host.getString(R.string.search_item_title), "search", option);
            return startedBy(host);
        });
        screen(WebViewActivity.class, host -> {
            // As the drawer's Information row starts it.
            WebViewActivity.startActivity(host, Constants.PAGE_URL_INFORMATION, host.getString(R.string.information));
            return startedBy(host);
        });
        screen(PhotoViewActivity.class, host -> {
            // As the coordinate detail starts it for its picture.
            Coordinate coordinate = newestCoordinate();
            // Passes the large and small thumbnail URLs of the newest public coordinate and null
            // as the last argument.
            PhotoViewActivity.startActivity(host, coordinate.thumbnail.large.url, coordinate.thumbnail.small.url, null);
            return startedBy(host);
        });
        screen(RecommendUserListActivity.class, host -> {
            // As the home feed's personalised users card starts it, from its fragment.
            RecommendUserListActivity.startActivity(fragmentOf(host));
            return startedBy(host);
        });
        screen(PushDialogActivity.class, host -> {
            // A push with "o" arriving while the screen is off.
            PowerManager power = (PowerManager) host.getSystemService(Context.POWER_SERVICE);
            // The screen is switched off before the push arrives, so the handler takes its
            // screen-off path; the push has "o" set to "1".
            shadowOf(power).setIsScreenOn(false);
            Bundle push = new Bundle();
            push.putString("t", "1");
            push.putString("m", "New information");
            push.putString("o", "1");
            PushMessageHandler.handleMessage(push);
            // Switches the screen back on for the screens that follow; if handleMessage throws,
            // this line is skipped and later starters run with the screen off.
            shadowOf(power).setIsScreenOn(true);
            return startedBy(host);
        });
        // end home screens
        // account screens
        screen(TutorialActivity.class, host -> {
            logOut();
            // Launched for a result with HomeActivity's own request code, after logOut has left no
            // session.
            host.startActivityForResult(new Intent(host, TutorialActivity.class), HomeActivity.TUTORIAL_REQUEST);
            return startedBy(host);
        });
        screen(SignupActivity.class, host -> {
            logOut();
            // Started from an attached support Fragment, with the drawer's login request code.
            SignupActivity.startSignupActivity(fragmentOf(host), LeftMenuFragment.REQUEST_CODE_LOGIN);
            return startedBy(host);
        });
        screen(IdLoginActivity.class, host -> {
            logOut();
            IdLoginActivity.startIdLoginActivity(host, 1);
            return startedBy(host);
        });
        screen(IdRegisterActivity.class, host -> {
            // A guest user with a nickname, made after logging out.
            romUser();
            IdRegisterActivity.startIdRegisterActivity(host, IdRegisterActivity.REQUEST_ID_REGIST);
            return startedBy(host);
        });
        screen(SettingActivity.class, host -> {
            // The first call builds Bob, Alice and their posts; later calls only make sure Alice
            // is logged in.
            community();
            SettingActivity.startActivity(host);
            return startedBy(host);
        });
        screen(TwitterOAuthActivity.class, host -> {
            community();
            Fragment settings = fragmentOf(host);
            // Launched through a fragment's startActivityForResult with request code 1.
            settings.startActivityForResult(new Intent(host, TwitterOAuthActivity.class), 1);
            return startedBy(host);
        });
        screen(UserActivity.class, host -> {
            community();
            UserActivity.startActivity(host, LoginUser.getUserInfo());
            return startedBy(host);
        });
        screen(ProfileEditActivity.class, host -> {
            community();
            ProfileEditActivity.startActivity(LoginUser.getUserInfo(), host, UserActivity.REQUEST_CODE_EDIT_PROFILE);
            return startedBy(host);
        });
        screen(FeaturedUserActivity.class, host -> {
            community();
            FeaturedUserActivity.startActivity(host);
            return startedBy(host);
        });
        screen(SearchUsersActivity.class, host -> {
            community();
            SearchUsersActivity.startActivity(host);
            return startedBy(host);
        });
        screen(PickupBrandsActivity.class, host -> {
            community();
            PickupBrandsActivity.startActivity(host);
            return startedBy(host);
        });
        screen(FollowUserActivity.class, host -> {
            community();
            FollowUserActivity.startActivity(host, LoginUser.getUserInfo());
            return startedBy(host);
        });
        screen(FollowerUserActivity.class, host -> {
            community();
            FollowerUserActivity.startActivity(host, LoginUser.getUserInfo());
            return startedBy(host);
        });
        screen(GoodUserActivity.class, host -> {
            community();
            // The coordinate field holds Alice's post that Bob gave good, so the list has one user
            // in it.
            GoodUserActivity.startActivity(host, coordinate);
            return startedBy(host);
        });
        screen(ThankYouUserActivity.class, host -> {
            community();
            ThankYouUserActivity.startActivity(host);
            return startedBy(host);
        });
        screen(ChatActivity.class, host -> {
            community();
            // Opens a chat with Bob, passing his user and his id, and null as the last argument.
            ChatActivity.startActivityWithBundle(host, bob.user, bob.user.userId, null);
            return startedBy(host);
        });
        screen(CommunityActivity.class, host -> {
            community();
            CommunityActivity.startActivity(host);
            return startedBy(host);
        });
        screen(CommunityDetailActivity.class, host -> {
            community();
            // The question thread that Alice posted in community().
            CommunityDetailActivity.startActivity(fragmentOf(host), question);
            return startedBy(host);
        });
        screen(QuestionUpLoadActivity.class, host -> {
            community();
            QuestionUpLoadActivity.startActivity(host, 2);
            return startedBy(host);
        });
        screen(QuestionEditActivity.class, host -> {
            community();
            QuestionEditActivity.startCommunityEditActivity(question, fragmentOf(host), 1);
            return startedBy(host);
        });
        screen(CollaborationUpLoadAndEditActivity.class, host -> {
            community();
            // The collaboration thread that Alice posted, together with request code 1.
            CollaborationUpLoadAndEditActivity.startCollaborationUpLoadActivity(fragmentOf(host), 1, collaboration);
            return startedBy(host);
        });

        // detail screens
        screen(CoordinateDetailActivity.class, host -> {
            Coordinate coordinate = postedCoordinate();
            ImageView cellImage = new ImageView(host);
            // The detail screen gets a view whose transition name is "image", like the cell view
            // its callers pass.
            cellImage.setTransitionName("image");
            CoordinateDetailActivity.startActivityForResult(host, coordinate, cellImage);
            return startedBy(host);
        });
        screen(ItemDetailActivity.class, host -> {
            Coordinate coordinate = postedCoordinate();
            // Fetches the full detail so that the coordinate's item list is filled; if it is
            // empty, get(0) throws and the error is recorded for this screen.
            DetailCoordinateResultWrapper detail = call(cb -> api().picCoordinate(coordinate.coordinateId, 50, cb));
            ItemDetailActivity.startActivity(host, detail.coordinate.items.get(0));
            return startedBy(host);
        });
        screen(ItemSelectActivity.class, host -> {
            postedItem();
            // Opens the picker with an empty list of items already chosen, after posting one item.
            ItemSelectActivity.startItemSelectActivity(host, new ArrayList<CoordinateItem>());
            return startedBy(host);
        });
        screen(UploadCoordinateOrItemSelectActivity.class, host -> {
            signedUp();
            UploadCoordinateOrItemSelectActivity.startUploadSelectActivity(host, 1);
            return startedBy(host);
        });
        screen(UploadCoordiActivity.class, host -> {
            signedUp();
            // The request code is the coordinate result code of the upload chooser.
            UploadCoordiActivity.startUploadCoordiActivity(host, UploadCoordinateOrItemSelectActivity.RESULT_OK_COORDI);
            return startedBy(host);
        });
        screen(UpLoadItemActivity.class, host -> {
            signedUp();
            UpLoadItemActivity.startItemUpLoadActivity(host, UploadCoordinateOrItemSelectActivity.RESULT_OK_ITEM,
                    UpLoadItemActivity.FromWhere.LEFT_MENU);
            return startedBy(host);
        });
        screen(PhotoEditActivity.class, host -> {
            // Passes the test picture as a file Uri, a save path made by FileUtils, and the upload
            // screen's photo-edit request code.
            PhotoEditActivity.startPhotoEditActivity(host, Uri.fromFile(pictureFile()),
                    FileUtils.createPhotoSavePath(host), UploadCoordiActivity.REQUEST_CODE_PHOTO_EDIT);
            return startedBy(host);
        });
        screen(SearchCoordinateFormActivity.class, host -> {
            SearchCoordinateFormActivity.startActivity(host);
            return startedBy(host);
        });
        screen(SearchCoordinateActivity.class, host -> {
            postedCoordinate();
            SearchOption option = new SearchOption();
            option.setText("denim");
            SearchCoordinateActivity.startActivity(host, option);
            return startedBy(host);
        });
        screen(SearchBrandActivity.class, host -> {
            // Each of these three pickers is started from its own new fragment with its own
            // request code: 200, 300 and 400.
            SearchBrandActivity.startSearchBrandActivity(fragmentOf(host), 200);
            return startedBy(host);
        });
        screen(SelectCategoryActivity.class, host -> {
            SelectCategoryActivity.startChooseCategoryActivity(fragmentOf(host), 300, true, null);
            return startedBy(host);
        });
        screen(CoordiColorPickerActivity.class, host -> {
            CoordiColorPickerActivity.startCoordiColorPickerActivity(fragmentOf(host), 400, 0);
            return startedBy(host);
        });
        // end of detail screens
    }

    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        declareScreens();
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, Starter> entry : screens.entrySet()) {
            try {
                // Each starter receives the same host activity.
                Activity activity = open(entry.getValue().start(host()));
                // Ids are matched by name as strings, so each one is resolved to a resource id in
                // the opened activity's package.
                for (String id : idsLookedUp(entry.getKey())) {
                    int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
                    if (activity.findViewById(res) == null) {
                        problems.add(entry.getKey() + ": no view #" + id);
                    }
                }
            } catch (Throwable e) {
                problems.add(entry.getKey() + ": " + e);
            }
        }
        // The message lists every problem on its own line; the test passes only when the list is
        // empty.
        assertEquals(String.join("\n", problems), 0, problems.size());
    }

    // account screens: the data they show, made through the app's own API classes

    private UserInfo bob;
    /**
     * These fields stay null until community() first runs; a null bob means the data has not been
     * built yet.
     */
    private Coordinate coordinate;
    private BbsThread question;
    private BbsThread collaboration;

    /** Bob, and Alice (logged in) with a coordinate that Bob gave good, a question and a collaboration. */
    private void community() throws Exception {
        if (bob == null) {
            signUp("bob0001", "Bob");
            signUp("alice001", "Alice");
            CoordiSnapAPI api = ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class);
            TypedFile image = picture();
            // The type witness fixes the result type, since the result is discarded or chained and
            // gives no target type to infer from.
            ScreensTest.<UploadReturnValue>call(cb -> api.mypageUploadpic(GsonUtil.toJSON(new UploadCoordinateDetail(
                    "my coordinate", Arrays.asList("spring"), new int[0], Coordinate.STATUS_PUBLIC)),
                    image, cb));
            long alice = LoginUser.getUserInfo().user.userId;
            // Alice has exactly one coordinate at this point, so the first entry of her list is
            // the one just posted.
            long coordinateId = ScreensTest.<CoordinateResultWithOffset>call(cb -> api.listUser(alice, null, null, cb))
                    .coordinates.get(0).coordinateId;
            question = ScreensTest.<BbsThreadResultWrapper>call(cb -> api.bbsThreadsPost(1, "What goes with a red coat?", 0,
                    null, cb)).bbsThread;
            collaboration = ScreensTest.<BbsThreadResultWrapper>call(cb -> api.collaborationsPost(2, "Show your coats",
                    "Coat week", "coatweek", image, cb)).bbsThread;
            // Bob's follow and good are sent under his session, then Alice logs back in.
            logIn("bob0001");
            ScreensTest.<JustMessage>call(cb -> api.followAdd(alice, cb));
            ScreensTest.<JustMessage>call(cb -> api.picGood(coordinateId, cb));
            bob = LoginUser.getUserInfo();
            logIn("alice001");
            ScreensTest.<JustMessage>call(cb -> api.followAdd(bob.user.userId, cb));
            // Fetched after Bob's good, so the stored coordinate already includes that good.
            coordinate = ScreensTest.<DetailCoordinateResultWrapper>call(cb -> api.picCoordinate(coordinateId, 50, cb))
                    .coordinate;
        } else if (!LoginUser.isLoginUser(coordinate.user.userId)) {
            logIn("alice001");
        }
    }

    /** As SignupActivity: register, then keep the session. */
    private void signUp(String id, String name) throws Exception {
        // Uses the same password that logIn sends, and stores the returned session through
        // LoginUser.init.
        LoginUser.init(ScreensTest.<LoginUserInfo>call(cb -> ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .accountRegist(id, "secret99", name, UUIDManager.getInstance().uuid(), "android", cb)));
    }

    /** As IdLoginActivity: Basic credentials, then keep the session. */
    private void logIn(String id) throws Exception {
        // For example "bob0001:secret99" is Base64-encoded with NO_WRAP, so the header value stays
        // on a single line.
        String basic = "Basic " + Base64.encodeToString((id + ":secret99").getBytes(), Base64.NO_WRAP);
        LoginUser.init(ScreensTest.<LoginUserInfo>call(cb -> ApiServiceGenerator.getCoordiSnapAPI(CoordiSnapAPI.class)
                .accountLogin(basic, cb)));
    }

    /**
     * As the settings' logout. A session left by another test (its server is gone) is first
     * replaced by a guest one that this server knows, since only a known session can log out.
     */
    private void logOut() throws Exception {
        // Does nothing when nobody is logged in; otherwise it swaps in a guest session and waits
        // for the asynchronous logout to call back.
        if (LoginUser.isLoggedIn()) {
            guest();
            AtomicBoolean done = new AtomicBoolean();
            LoginUser.logout(() -> done.set(true));
            waitFor(done::get);
        }
    }

    /** As the tutorial: a guest (ROM) user with a nickname. */
    private void romUser() throws Exception {
        // Starts from a logged-out state, so the guest registration replaces any earlier session.
        logOut();
        guest();
    }

    private void guest() throws Exception {
        // buildActivity(...).get() returns the activity without running its lifecycle, and is used
        // here only for its Tutorial data object.
        TutorialActivity.Tutorial data = Robolectric.buildActivity(TutorialActivity.class).get().data;
        data.username = "Guest";
        AtomicBoolean done = new AtomicBoolean();
        // done becomes true only when registration reports no error; on an error it stays false.
        LoginUser.simpleRegister(error -> done.set(error == null), data);
        waitFor(done::get);
    }

    /** A support Fragment attached to the host, for starters that take one. */
    private static Fragment fragmentOf(AppCompatActivity host) {
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it is attached before the starter calls
        // through it; each call adds another fragment with the tag "caller".
        host.getSupportFragmentManager().beginTransaction().add(fragment, "caller").commitNow();
        return fragment;
    }

    // detail helpers: data made on the backend through the app's own API calls

    /** Posts a coordinate with a picture and that item, as UploadCoordiActivity does, and gives it as the grids list it. */
    private Coordinate postedCoordinate() throws Exception {
        // The item is posted first, so that its id can be put into the coordinate's item array.
        CoordinateItemDetail item = postedItem();
        UploadCoordinateDetail data = new UploadCoordinateDetail("Denim day", Arrays.asList("denim", "casual"),
                new int[]{item.id}, 1);
        TypedFile picture = picture();
        ScreensTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(data), picture, cb));
        // The first entry of the logged-in user's list is taken as the coordinate just posted.
        CoordinateResultWithOffset mine = call(cb -> api().listUser(LoginUser.getUserInfo().user.userId, null, null, cb));
        return mine.coordinates.get(0);
    }

    /** The ids that the activity's source looks up on itself with findViewById(R.id.x). */
    private static List<String> idsLookedUp(String className) throws Exception {
        // The path is relative to the working directory; for example
        // jp.lanmezo.coordisnap.home.HomeActivity becomes
        // src/main/java/jp/lanmezo/coordisnap/home/HomeActivity.java, and a missing file throws,
        // which the test records.
        File source = new File("src/main/java/" + className.replace('.', '/') + ".java");
        String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
        // The character before findViewById must be neither a dot nor a word character, so "
        // findViewById(R.id.title)" yields "title" while "root.findViewById(R.id.title)" is
        // skipped; repeated ids are kept.
        Matcher m = Pattern.compile("[^.\\w]findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)").matcher(text);
        List<String> ids = new ArrayList<>();
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    // home helpers

    /**
     * Signs a woman from Tokyo up, as SignupActivity and ProfileEditActivity do, posts one public
     * coordinate as UploadCoordiActivity does, and logs out again.
     */
    private static void postCoordinateAsNewMember(String loginId) throws Exception {
        // The login id is used as both the login and the display name, and the password is
        // "secret1".
        LoginUserInfo member = call(cb -> api().accountRegist(loginId, "secret1", loginId,
                UUIDManager.getInstance().uuid(), "android", cb));
        LoginUser.init(member);
        Profile profile = new Profile(member);
        profile.gender = 2;
        profile.prefecture = 14;
        AtomicBoolean edited = new AtomicBoolean();
        // The callback sets the flag whatever the error, so the wait ends even when the update
        // fails.
        LoginUser.profileUpdate(profile, (e, user) -> edited.set(true));
        waitFor(edited::get);
        TypedFile image = picture();
        UploadCoordinateDetail detail = new UploadCoordinateDetail("Spring outfit",
                new ArrayList<>(Collections.singletonList("spring")), new int[0], 1);
        ScreensTest.<UploadReturnValue>call(cb -> api().mypageUploadpic(GsonUtil.toJSON(detail),
                image, cb));
        // Logout passes an empty callback, so completion is detected by polling until the session
        // is gone.
        LoginUser.logout(() -> { });
        waitFor(() -> !LoginUser.isLoggedIn());
    }

    /** The newest public coordinate, posting one first if there is none. */
    private static Coordinate newestCoordinate() throws Exception {
        CoordinateResultWithOffset newest = call(cb -> api().list("new", 0, cb));
        // A null or empty list makes it post one coordinate under the login "homephoto01" and list
        // again; that second result is used without being checked again.
        if (newest.coordinates == null || newest.coordinates.isEmpty()) {
            postCoordinateAsNewMember("homephoto01");
            newest = call(cb -> api().list("new", 0, cb));
        }
        return newest.coordinates.get(0);
    }
}
